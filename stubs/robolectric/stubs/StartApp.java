/*
 * Start runner for the app under Robolectric, its host here (README: Start). It launches
 * MainActivity as the launcher would, lets its start-up work run, and prints what the WebView
 * loaded and what the agent site stand-in answers the Ask screen.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.albenia.agent.AskActivity;
import com.albenia.agent.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("MainActivity started; WebView loaded " + shadowOf(activity.webView).getLastLoadedUrl());
        System.out.println("Ask screen recent runs from the agent site: " + AskActivity.fetchRecentRunTitles());
    }
}
