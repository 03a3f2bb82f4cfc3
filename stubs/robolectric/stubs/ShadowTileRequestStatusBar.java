/*
 * Stand-in for the status-bar service's side of StatusBarManager.requestAddTileService (API 33+),
 * which Robolectric lacks: it records the requested tile's component and label and answers the
 * caller's callback, on the caller's executor, with the result code that a test sets.
 * The rest of StatusBarManager stays Robolectric's own shadow.
 */
package stubs;

import android.app.StatusBarManager;
import android.content.ComponentName;
import android.graphics.drawable.Icon;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowStatusBarManager;

import java.util.concurrent.Executor;
import java.util.function.Consumer;

@Implements(StatusBarManager.class)
public class ShadowTileRequestStatusBar extends ShadowStatusBarManager {
    public ComponentName requestedTile;
    public CharSequence requestedLabel;
    public int resultCode;

    @Implementation(minSdk = 33)
    protected void requestAddTileService(ComponentName tile, CharSequence label, Icon icon,
            Executor resultExecutor, Consumer<Integer> resultCallback) {
        requestedTile = tile;
        requestedLabel = label;
        int answer = resultCode;
        resultExecutor.execute(() -> resultCallback.accept(answer));
    }
}
