/*
 * Loads recent runs for the ask screen and hands them, with both containers and the input, to an
 * UpdateDownloadTask in mode 0 on the UI thread.
 */
package app.agent.util;

import android.widget.EditText;
import android.widget.LinearLayout;

import com.albenia.agent.AskActivity;

import java.util.List;
import kotlin.collections.CollectionsKt;

public final class LoadListTask implements java.lang.Runnable {
    public final AskActivity activity;
    public final LinearLayout container;
    public final LinearLayout historyContainer;
    public final EditText input;

    public LoadListTask(AskActivity askActivity, LinearLayout linearLayout, LinearLayout linearLayout2, EditText editText) {
        this.activity = askActivity;
        this.container = linearLayout;
        this.historyContainer = linearLayout2;
        this.input = editText;
    }

    @Override
    public final void run() {
        List fetchRecentRuns;
        try {
            fetchRecentRuns = AskActivity.fetchRecentRunTitles();
        } catch (java.lang.Exception e) {
            // Any exception while fetching falls back to CollectionsKt.emptyList(), and an empty result ends the task
            // with no UI work.
            fetchRecentRuns = CollectionsKt.emptyList();
        }
        if (fetchRecentRuns.isEmpty()) {
            return;
        }
        AskActivity askActivity = this.activity;
        // Nothing is posted for a finishing activity, so the views of a closing screen are not
        // filled.
        if (askActivity.isFinishing()) {
            return;
        }
        askActivity.runOnUiThread(new UpdateDownloadTask(askActivity, fetchRecentRuns, this.container, this.historyContainer, this.input, 0));
    }
}
