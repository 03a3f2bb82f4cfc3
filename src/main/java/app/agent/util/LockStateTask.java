/*
 * Applies a lock toggle and reports it to both the user and the page, with the page event carrying
 * "1" for locked and "0" for unlocked.
 */
package app.agent.util;

import android.content.Context;
import android.os.Build;
import android.widget.Toast;

import com.albenia.agent.MainActivity;
import com.albenia.agent.R;

import bridge.Bridge;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

// Persists the lock flag, turns recents screenshots off while locked
// (API 33+), and confirms with a toast and a lockChanged event.
public final class LockStateTask implements Function0 {
    public final MainActivity activity;
    public final boolean locked;

    public LockStateTask(MainActivity activity, boolean locked) {
        this.activity = activity;
        this.locked = locked;
    }

    @Override
    public final Object invoke() {
        MainActivity activity = this.activity;
        // apply() writes asynchronously, so the toast and lockChanged event may come before the
        // value reaches disk.
        activity.getSharedPreferences("albenia", Context.MODE_PRIVATE)
            .edit()
            .putBoolean("lock_on", locked)
            .apply();
        // setRecentsScreenshotEnabled exists only from API 33; on older releases the recents
        // thumbnail is left unchanged.
        if (Build.VERSION.SDK_INT >= 33) {
            activity.setRecentsScreenshotEnabled(!locked);
        }
        Toast.makeText(activity,
                locked ? R.string.lock_on : R.string.lock_off,
                Toast.LENGTH_SHORT)
            .show();
        Bridge.sendEvent("lockChanged", locked ? "1" : "0");
        return Unit.INSTANCE;
    }
}
