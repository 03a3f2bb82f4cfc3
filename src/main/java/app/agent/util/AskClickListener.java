/*
 * Click handler for the ask screen, with two modes set by the constructor overload. Mode 0 sends
 * the typed question into the chief chat through MainActivity and closes the screen; mode 1 copies
 * a TextView's text into the input for editing.
 */
package app.agent.util;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.albenia.agent.AskActivity;
import com.albenia.agent.MainActivity;
import kotlin.text.StringsKt;

public final class AskClickListener implements View.OnClickListener {
    public final int mode;
    /**
     * Holds either the AskActivity or a TextView, both of which are a KeyEvent.Callback, and is
     * cast back according to mode.
     */
    public final KeyEvent.Callback target;
    public final EditText input;

    public AskClickListener(AskActivity activity, EditText input) {
        this.mode = 0;
        this.target = activity;
        this.input = input;
    }

    public AskClickListener(AskActivity activity, TextView textView, EditText editText) {
        this.mode = 1;
        this.target = textView;
        this.input = editText;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View it) {
        switch (this.mode) {
            case 0:
                AskActivity askActivity = (AskActivity) this.target;
                String text = StringsKt.trim((CharSequence) this.input.getText().toString()).toString();
                // Empty input closes the screen without opening a chat.
                if (text.length() == 0) {
                    askActivity.finish();
                    return;
                }
                // The URL is built on agentBase, so the chat opens on the agent host; the text
                // goes URI-encoded into ask, with send=1 alongside.
                String str = AgentHosts.agentBase + "/chat/chief?ask=" + Uri.encode(StringsKt.take(text, 4000)) + "&send=1";
                askActivity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(str), askActivity, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
                askActivity.finish();
                return;
            default:
                this.input.setText(((TextView) this.target).getText());
                this.input.setSelection(this.input.getText().length());
                this.input.requestFocus();
                return;
        }
    }
}
