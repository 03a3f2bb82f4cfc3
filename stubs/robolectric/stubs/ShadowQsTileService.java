/*
 * Stand-in for the quick-settings host's side of TileService.startActivityAndCollapse(PendingIntent)
 * (API 34+), which Robolectric lacks: the host sends the tile's PendingIntent and closes the panel.
 * The rest of TileService stays Robolectric's own shadow.
 */
package stubs;

import android.app.PendingIntent;
import android.service.quicksettings.TileService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTileService;

@Implements(TileService.class)
public class ShadowQsTileService extends ShadowTileService {
    @Implementation(minSdk = 34)
    protected void startActivityAndCollapse(PendingIntent pendingIntent) {
        try {
            pendingIntent.send();
        } catch (PendingIntent.CanceledException e) {
            throw new IllegalStateException(e);
        }
    }
}
