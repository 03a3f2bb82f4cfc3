/*
 * Holds back-press state shared by the web clients: they write canGoBack and then call a() on
 * backCallback so that it sees the change.
 */
package app.agent.util;

import com.albenia.agent.MainActivity;

import java.util.concurrent.CopyOnWriteArrayList;

public final class BackNavigation {
    public BackNavigation(MainActivity activity) {
        this.activity = activity;
    }

    public androidx.activity.B_2 backCallback;
    public boolean canGoBack;
    public final CopyOnWriteArrayList listeners = new CopyOnWriteArrayList();
    public final MainActivity activity;
}
