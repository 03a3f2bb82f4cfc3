/*
 * Shows the update download's percent in its dialog.
 */
package app.agent.util;

import android.app.Activity;
import android.app.AlertDialog;

import com.albenia.agent.R;

public final class UpdateProgressTask implements Runnable {
    public final AlertDialog dialog;
    public final Activity activity;
    public final int percent;

    public UpdateProgressTask(AlertDialog dialog, Activity activity, int percent) {
        this.dialog = dialog;
        this.activity = activity;
        this.percent = percent;
    }

    @Override
    public void run() {
        dialog.setMessage(activity.getString(R.string.update_downloading, percent));
    }
}
