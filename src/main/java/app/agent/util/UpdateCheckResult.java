/*
 * Shows the result of an update check, but only on an activity that is still alive. A null update
 * means the check failed and is reported only for manual checks. An update is offered only when
 * its code exceeds 15 and its file value passes the download and .apk checks; the offer shows
 * localized notes and an install button that starts the InstallPrompt mode 1 flow. Anything else
 * gives a no-update toast, and only for a manual check.
 */
package app.agent.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Toast;

import com.albenia.agent.R;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;
import sequences.GeneratorStep;

public final class UpdateCheckResult implements Runnable {
    public final Activity activity;
    public final JSONObject update;
    public final boolean manual;

    public UpdateCheckResult(Activity activity, JSONObject update, boolean manual) {
        this.activity = activity;
        this.update = update;
        this.manual = manual;
    }

    @Override // java.lang.Runnable
    public final void run() {
        String str;
        String str2;
        Activity activity = this.activity;
        // Dialogs need a live window, so nothing is shown once the activity is finishing or
        // destroyed.
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        JSONObject jSONObject = this.update;
        int optInt = jSONObject != null ? jSONObject.optInt("code") : 0;
        if (jSONObject != null) {
            str = jSONObject.optString("file");
        } else {
            str = null;
        }
        // A missing update or file value becomes an empty string, so the file checks below simply
        // fail.
        if (str == null) {
            str = "";
        }
        boolean manual = this.manual;
        if (jSONObject == null) {
            if (manual) {
                String string = activity.getString(R.string.update_failed);
                Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
                Toast.makeText(activity, string, Toast.LENGTH_SHORT).show();
            }
        } else if (optInt > 15 && StringsKt.startsWith(str, "/download/", false) && StringsKt.endsWith(str, ".apk", false)) {
            String language = Locale.getDefault().getLanguage();
            // Indonesian can be reported as the legacy code in or as id; both select the id notes,
            // every other language selects en, and a missing list falls back to en.
            if (Intrinsics.areEqual(language, "in") || Intrinsics.areEqual(language, "id")) {
                str2 = "id";
            } else {
                str2 = "en";
            }
            JSONArray optJSONArray = jSONObject.optJSONArray(str2);
            if (optJSONArray == null) {
                optJSONArray = jSONObject.optJSONArray("en");
            }
            String str3 = CollectionsKt.joinToString(UpdateManager.parseStringList(optJSONArray), "\n", "", "", -1, "...", new GeneratorStep(4)) + "\n\n" + activity.getString(R.string.update_how);
            new AlertDialog.Builder(activity).setTitle(activity.getString(R.string.update_title, jSONObject.optString("version"))).setMessage(str3).setPositiveButton(R.string.update_install, new InstallPrompt(activity, jSONObject)).setNegativeButton(R.string.update_later, (DialogInterface.OnClickListener) null).show();
        } else if (manual) {
            String string2 = activity.getString(R.string.update_none, "0.1.14");
            Intrinsics.checkNotNullExpressionValue(string2, "getString(...)");
            Toast.makeText(activity, string2, Toast.LENGTH_SHORT).show();
        }
    }
}
