/*
 * Function object whose `kind` picks one of three lock-related actions on `MainActivity`, each
 * returning `Unit`.
 */
package app.agent.util;

import android.view.View;

import bridge.Bridge;
import com.albenia.agent.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class MainStateAction implements Function0 {
    public final int kind;
    public final MainActivity activity;

    public MainStateAction(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        int kind = this.kind;
        MainActivity mainActivity = this.activity;
        switch (kind) {
            case 0:
                // Kinds 0 and 1 both mark the lock observer as unregistered; only kind 0 also
                // hides the lock overlay, if one exists.
                mainActivity.lockObserverRegistered = false;
                View view = mainActivity.lockOverlay;
                if (view != null) {
                    view.setVisibility(8);
                }
                return Unit.INSTANCE;
            case 1:
                mainActivity.lockObserverRegistered = false;
                return Unit.INSTANCE;
            default:
                // Reports the stored "lock_on" preference to the page as "1" or "0"; a missing
                // value counts as off.
                Bridge.sendEvent("lockChanged", mainActivity.getSharedPreferences("albenia", 0).getBoolean("lock_on", false) ? "1" : "0");
                return Unit.INSTANCE;
        }
    }
}
