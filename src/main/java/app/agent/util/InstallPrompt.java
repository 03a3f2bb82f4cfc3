/*
 * Dialog button handler for the install flow; the constructor overload that was used sets the
 * mode. Mode 1 starts the download when the app may request package installs, and otherwise shows
 * a permission dialog whose allow button is a mode 0 handler. Mode 0 opens the unknown-sources
 * settings page for this package.
 */
package app.agent.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.albenia.agent.R;

import org.json.JSONObject;

public final class InstallPrompt implements DialogInterface.OnClickListener {
    public final int mode;
    public final Activity activity;
    public final JSONObject update;

    /**
     * Parameter order (update, activity) selects mode 0; the other overload selects mode 1.
     */
    public InstallPrompt(JSONObject update, Activity activity) {
        this.mode = 0;
        this.update = update;
        this.activity = activity;
    }

    public InstallPrompt(Activity activity, JSONObject update) {
        this.mode = 1;
        this.activity = activity;
        this.update = update;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        int i2 = this.mode;
        JSONObject update = this.update;
        Activity activity = this.activity;
        switch (i2) {
            case 0:
                // The update is parked in UpdateManager.pendingUpdate before leaving for settings.
                // If the settings screen cannot be opened, it is cleared again and the download
                // page is offered instead.
                UpdateManager.pendingUpdate = update;
                try {
                    activity.startActivity(new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", Uri.parse("package:" + activity.getPackageName())));
                    return;
                } catch (Exception unused) {
                    UpdateManager.pendingUpdate = null;
                    UpdateManager.openDownloadPage(activity, update);
                    return;
                }
            default:
                if (!activity.getPackageManager().canRequestPackageInstalls()) {
                    new AlertDialog.Builder(activity).setTitle(R.string.update_allow_title).setMessage(R.string.update_allow_body).setPositiveButton(R.string.update_allow_open, new InstallPrompt(update, activity)).setNegativeButton(R.string.update_later, (DialogInterface.OnClickListener) null).show();
                    return;
                } else {
                    UpdateManager.startUpdateDownload(activity, update);
                    return;
                }
        }
    }
}
