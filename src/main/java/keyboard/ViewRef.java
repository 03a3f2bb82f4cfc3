/*
 * Holds the view whose soft keyboard WebMessageBridge works with.
 */
package keyboard;

import android.view.View;

public final class ViewRef {
    public View view;

    public ViewRef(View view) {
        this.view = view;
    }
}
