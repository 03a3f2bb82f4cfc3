/*
 * Shows the update download's percent in its dialog.
 */
package androidx.activity;

import android.app.Activity;
import android.app.AlertDialog;

public final class k_2 implements Runnable {
    public final AlertDialog dialog;
    public final Activity activity;
    public final int percent;

    public k_2(AlertDialog dialog, Activity activity, int percent) {
        this.dialog = dialog;
        this.activity = activity;
        this.percent = percent;
    }

    @Override
    public void run() {
        dialog.setMessage(activity.getString(com.albenia.agent.R.string.update_downloading, percent));
    }
}
