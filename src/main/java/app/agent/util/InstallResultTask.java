/*
 * Finishes a downloaded update: dismisses the given dialog, then either hands the APK to the
 * installer or, when the download was marked unsuccessful, deletes the file and sends the user to
 * the download page.
 */
package app.agent.util;

import android.app.Activity;
import android.app.AlertDialog;

import com.albenia.agent.R;

import org.json.JSONObject;

public final class InstallResultTask implements java.lang.Runnable {
    public final AlertDialog dialog;
    public final Activity activity;
    public final java.io.File file;
    public final JSONObject info;
    public final boolean success;

    public InstallResultTask(AlertDialog dialog, boolean success, java.io.File file, Activity activity, JSONObject info) {
        this.dialog = dialog;
        this.success = success;
        this.file = file;
        this.activity = activity;
        this.info = info;
    }

    @Override
    public final void run() {
        this.dialog.dismiss();
        boolean success = this.success;
        android.app.Activity activity = this.activity;
        JSONObject info = this.info;
        java.io.File file = this.file;
        // A failed download is deleted so a damaged file is not kept, and a short toast explains
        // why before the download page opens.
        if (!success) {
            file.delete();
            java.lang.String string = activity.getString(R.string.update_damaged);
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
            android.widget.Toast.makeText(activity, string, android.widget.Toast.LENGTH_SHORT).show();
            UpdateManager.openDownloadPage(activity, info);
            return;
        }
        try {
            UpdateManager.installApk(activity, file);
        } catch (java.lang.Exception e) {
            // Only the exception's class name is logged; any installer failure falls back to the
            // download page.
            android.util.Log.w("VelmoraUpdate", "installer: ".concat(e.getClass().getSimpleName()));
            UpdateManager.openDownloadPage(activity, info);
        }
    }
}
