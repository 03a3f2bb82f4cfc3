/*
 * Runs one of two jobs picked by `kind`, so the four Object fields and the callback hold different
 * types depending on that value. Kind 0 fills the suggestion list of an `AskActivity` with one
 * clickable row per string and then shows the panel. Any other kind downloads the update package
 * into the app cache and checks it against the expected SHA-256. It then passes the outcome to an
 * `InstallResultTask` run on the UI thread. The casts in `run` must match what the creator passed
 * for that kind, or they throw `ClassCastException`.
 */
package app.agent.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.albenia.agent.AskActivity;
import com.albenia.agent.R;

import java.io.File;
import java.util.List;
import java.util.Objects;

import org.json.JSONObject;

/**
 * Each instance is single-purpose: the constructor fixes `kind` and the arguments, and `run` reads
 * them without changing any state.
 */
public final class UpdateDownloadTask implements Runnable {
    public final int kind;
    public final Activity activity;
    public final Object primary;
    public final Object secondary;
    public final KeyEvent.Callback callback;
    public final Object payload;

    public UpdateDownloadTask(Activity activity, Object primary, Object secondary, KeyEvent.Callback callback, Object payload, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.primary = primary;
        this.secondary = secondary;
        this.callback = callback;
        this.payload = payload;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int kind = this.kind;
        Object payload = this.payload;
        KeyEvent.Callback callback = this.callback;
        Object secondary = this.secondary;
        Object primary = this.primary;
        switch (kind) {
            case 0: {
                AskActivity askActivity = (AskActivity) this.activity;
                List<String> list = (List) primary;
                LinearLayout suggestionList = (LinearLayout) secondary;
                LinearLayout suggestionPanel = (LinearLayout) callback;
                EditText editText = (EditText) payload;
                // Once the activity is finishing or destroyed its views are gone, so no rows are
                // added and the panel stays hidden.
                if (askActivity.isFinishing() || askActivity.isDestroyed()) {
                    return;
                }
                // Converts 12 density-independent units to pixels, truncated toward zero; for
                // example, density 2.75 gives 33 px of top and bottom padding.
                int padding = (int) (askActivity.getResources().getDisplayMetrics().density * 12);
                TypedValue typedValue = new TypedValue();
                // Resolved once, outside the loop, and shared by every row.
                askActivity.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true);
                for (String text : list) {
                    TextView textView = new TextView(askActivity);
                    textView.setText(text);
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f);
                    textView.setTextColor(askActivity.getColor(R.color.widget_text));
                    textView.setAlpha(0.78f);
                    textView.setMaxLines(1);
                    textView.setEllipsize(TextUtils.TruncateAt.END);
                    textView.setPadding(0, padding, 0, padding);
                    int background = typedValue.resourceId;
                    // A resource id of 0 means the theme gave no background resource, so the row
                    // keeps its default background.
                    if (background != 0) {
                        textView.setBackgroundResource(background);
                    }
                    textView.setClickable(true);
                    textView.setFocusable(true);
                    // Each row gets its own listener holding the row and the shared input field.
                    textView.setOnClickListener(new AskClickListener(askActivity, textView, editText));
                    suggestionList.addView(textView);
                }
                // Made visible only after all rows are added, so the panel never shows half
                // filled.
                suggestionPanel.setVisibility(0);
                return;
            }
            default: {
                String path = (String) primary;
                String sha256 = (String) secondary;
                AlertDialog alertDialog = (AlertDialog) callback;
                JSONObject updateInfo = (JSONObject) payload;
                Activity activity = this.activity;
                // The download always goes to the same cache path, so each run overwrites the
                // previous package.
                File file = new File(activity.getCacheDir(), "update");
                file.mkdirs();
                File apkFile = new File(file, "app-update.apk");
                boolean verified = false;
                try {
                    UpdateManager.downloadFile("https://updates.example" + path, apkFile, new ResultHandler(activity, 2, alertDialog));
                    // The hash only counts as a match if the expected value has exactly 64
                    // characters and equals the computed hash as a string; anything else leaves
                    // `verified` false.
                    if (sha256.length() == 64 && Objects.equals(UpdateManager.computeSha256(apkFile), sha256)) {
                        verified = true;
                    }
                } catch (Exception e) {
                    // Only the exception's class name is logged, and the run still reports an
                    // unverified result below.
                    Log.w("AppUpdate", "download: ".concat(e.getClass().getSimpleName()));
                }
                // Posted even after a failure, so the dialog always receives an outcome.
                activity.runOnUiThread(new InstallResultTask(alertDialog, verified, apkFile, activity, updateInfo));
                return;
            }
        }
    }
}
