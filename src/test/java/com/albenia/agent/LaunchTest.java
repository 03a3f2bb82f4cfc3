/*
 * Checks what a launch of MainActivity does. It loads the agent root, publishes three dynamic
 * shortcuts and prunes cache files. It also records the seen version code, shows release notes
 * after an upgrade and schedules one delayed update check. The updates preferences carry state
 * across launches: seen_code decides whether notes appear, and checked_at keeps the check to once
 * a day.
 */
package com.albenia.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;

import app.agent.util.UpdateManager;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** What the app does when it starts. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Before
    public void setUp() {
        Page.reset();
    }

    @Test
    public void launchLoadsRootPushesShortcutsAndCleansCaches() throws Exception {
        // Two capture files: one backdated two days and one new; only the old one must be removed.
        File capture = new File(Page.app().getCacheDir(), "capture");
        capture.mkdirs();
        File oldShot = new File(capture, "1.jpg");
        File newShot = new File(capture, "2.jpg");
        oldShot.createNewFile();
        newShot.createNewFile();
        // 2 × 86400000 ms is two days.
        oldShot.setLastModified(System.currentTimeMillis() - 2 * 86400000L);
        // A leftover partial update APK; the launch must delete it and its folder.
        File staleUpdate = new File(Page.app().getCacheDir(), "update/part/app-update.apk");
        staleUpdate.getParentFile().mkdirs();
        staleUpdate.createNewFile();

        MainActivity activity = Page.launch();

        assertEquals(Page.AGENT + "/", shadowOf(activity.webView).getLastLoadedUrl());
        Set<String> shortcuts = new HashSet<>();
        for (ShortcutInfoCompat info : ShortcutManagerCompat.getDynamicShortcuts(activity)) {
            // Each shortcut becomes "id data" in a set, so order does not matter.
            shortcuts.add(info.getId() + " " + info.getIntent().getData());
        }
        assertEquals(Set.of("ask " + Page.AGENT + "/chat/chief", "call " + Page.AGENT + "/chat/chief?call=1",
                "inbox " + Page.AGENT + "/approvals"), shortcuts);
        assertFalse(oldShot.exists());
        assertTrue(newShot.exists());
        // A launch with no stored seen_code writes 15 and shows no dialog.
        assertEquals(15, activity.getSharedPreferences("updates", 0).getInt("seen_code", 0));
        assertFalse(staleUpdate.exists());
        assertFalse(staleUpdate.getParentFile().exists());
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void upgradeFromTwelveShowsTheNotesAfterIt() {
        // commit writes at once, so the value is stored before launch reads it.
        Page.app().getSharedPreferences("updates", 0).edit().putInt("seen_code", 12).commit();

        Page.launch();

        String notes = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // The expected message is exact, separators included, so any change to the notes text must
        // be matched here.
        assertEquals("- Quick-settings tile for calls\n\n- App lock with your screen lock\n\n"
                + "- Ask screen and home-screen widget\n- Downloads save to Downloads", notes);
    }

    @Test
    public void updateCheckRunsFourSecondsAfterStartAtMostOncePerDay() throws Exception {
        SharedPreferences updates = Page.app().getSharedPreferences("updates", 0);
        updates.edit().remove("checked_at").commit();
        Page.launch();
        // At 3900 ms nothing is recorded; 200 ms more, 4100 ms in all, passes the 4000 ms delay.
        Page.idleFor(3900);
        assertEquals(0L, updates.getLong("checked_at", 0L));
        Page.idleFor(200);
        long checkedAt = updates.getLong("checked_at", 0L);
        assertTrue(checkedAt > 0);

        // A second launch within the day leaves checked_at unchanged even after 5000 ms.
        Page.launch();
        Page.idleFor(5000);
        assertEquals(checkedAt, updates.getLong("checked_at", 0L));
        // Draining UpdateManager's executor lets the check started above finish before the test
        // ends.
        Page.drain(UpdateManager.INSTANCE.getExecutor());
    }
}
