/*
 * Handles AskActivity clicks: without an input field it closes the activity, and with one it
 * copies the clicked view's text into the field.
 */
package app.agent.util

import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.albenia.agent.AskActivity

class AskClickHandler(
    private val activity: AskActivity,
    private val input: EditText? = null
) : View.OnClickListener {
    override fun onClick(v: View) {
        if (input == null) {
            activity.finish()
        } else {
            val text = (v as TextView).text
            input.setText(text)
            // The cursor moves to the end so typing continues after the inserted text.
            input.setSelection(input.text.length)
            input.requestFocus()
        }
    }
}
