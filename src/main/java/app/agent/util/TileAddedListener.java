/*
 * Consumes an Integer result code and gives feedback only for codes 1 and 2.
 */
package app.agent.util;

import android.widget.Toast;

import com.albenia.agent.MainActivity;
import com.albenia.agent.R;

import java.util.function.Consumer;

// Shows the tile-added toast for result codes 1 and 2.
public final class TileAddedListener implements Consumer {
    public final MainActivity activity;

    public TileAddedListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void accept(Object result) {
        Integer code = (Integer) result;
        // The null checks come before unboxing, so a null result is ignored instead of throwing.
        if ((code != null && code == 2)
                || (code != null && code == 1)) {
            Toast.makeText(this.activity, R.string.tile_added, Toast.LENGTH_SHORT)
                .show();
        }
    }
}
