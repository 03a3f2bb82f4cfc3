/*
 * Exercises the self-update: a check-update page message starts a check on UpdateManager's
 * executor, an offer dialog leads to the install-permission settings, and after the grant the next
 * resume picks up UpdateManager.pendingUpdate, downloads into the cache and opens a
 * PackageInstaller session whose user-action result UpdateReceiver turns into a confirm screen.
 * Page.drain runs the executor's queued work and then the main looper, so each step's dialogs and
 * toasts exist before the asserts. The other tests cover a download that fails its check and which
 * UpdateCheckResult outcomes the user sees.
 */
package com.albenia.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import app.agent.util.UpdateCheckResult;
import app.agent.util.UpdateManager;

import java.io.File;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The self-update against the update server stand-in in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * A fresh activity per test, built after Page.reset so its start skips the daily check.
     */
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void setUp() {
        Page.reset();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    static AlertDialog dialog() {
        // The most recently shown alert dialog, whichever step made it.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void manualCheckOffersTheUpdateWhichDownloadsAndInstalls() throws Exception {
        Page.post(activity, "{\"t\":\"check-update\"}");
        Page.drain(UpdateManager.INSTANCE.getExecutor());
        AlertDialog offer = dialog();
        assertEquals("Albenia 0.1.15", shadowOf(offer).getTitle().toString());
        // The offer shows the server's release notes followed by the app's text on how updating
        // works.
        assertEquals("- Faster start\n- Calls resume after a lost connection\n\n" + activity.getString(R.string.update_how),
                shadowOf(offer).getMessage().toString());

        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Page.idle();
        // Installs from this app are not yet allowed, so the second dialog sends the user to the
        // settings page for this package.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Page.idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", settings.getAction());
        assertEquals("package:com.albenia.agent", settings.getDataString());

        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // Resuming after the grant takes the pending update, clears it and starts the download
        // with a progress dialog.
        controller.pause().resume();
        assertNull(UpdateManager.pendingUpdate);
        AlertDialog progress = dialog();
        Page.drain(UpdateManager.INSTANCE.getExecutor());
        File apk = new File(activity.getCacheDir(), "update/app-update.apk");
        assertEquals("stand-in package for the self-update flow, version 0.1.15\n",
                new String(java.nio.file.Files.readAllBytes(apk.toPath())));
        // The progress reached 100% and the dialog was dismissed once the download finished.
        assertEquals("Downloading… 100%", shadowOf(progress).getMessage().toString());
        assertFalse(progress.isShowing());
        PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
        // One install session was opened, for the app's own package.
        assertEquals(1, installer.getAllSessions().size());
        assertEquals("com.albenia.agent", installer.getAllSessions().get(0).getAppPackageName());

        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        Intent result = new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm);
        new UpdateReceiver().onReceive(Page.app(), result);
        Intent shown = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(confirm.getAction(), shown.getAction());
        // The receiver starts the confirm screen from the application context, which needs the
        // new-task flag.
        assertTrue((shown.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void aDamagedDownloadIsDeletedAndTheDownloadPageOpens() throws Exception {
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        JSONObject update = new JSONObject().put("version", "0.1.15").put("code", 16)
                .put("file", "/download/albenia-0.1.15.apk").put("sha256", "0".repeat(64));
        UpdateManager.pendingUpdate = update;
        // The resume starts a download of the update set by hand just above.
        controller.pause().resume();
        Page.drain(UpdateManager.INSTANCE.getExecutor());
        assertFalse(new File(activity.getCacheDir(), "update/app-update.apk").exists());
        assertEquals(activity.getString(R.string.update_damaged), ShadowToast.getTextOfLatestToast());
        // The file is deleted, a toast names the damage, and the download page opens at the file's
        // path on the update server instead.
        assertEquals("https://updates.example/download/albenia-0.1.15.apk",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void checkResultsSpeakOnlyToManualChecks() throws Exception {
        // The arguments are the activity, the server's answer and whether the user asked; with no
        // answer an automatic check stays silent.
        new UpdateCheckResult(activity, null, false).run();
        assertNull(ShadowToast.getTextOfLatestToast());
        new UpdateCheckResult(activity, null, true).run();
        assertEquals(activity.getString(R.string.update_failed), ShadowToast.getTextOfLatestToast());

        JSONObject same = new JSONObject().put("code", 15).put("file", "/download/a.apk");
        new UpdateCheckResult(activity, same, true).run();
        // Code 15 is not newer than the installed build, so a manual check reports it as up to
        // date.
        assertEquals("Albenia 0.1.14 is up to date", ShadowToast.getTextOfLatestToast());
        JSONObject elsewhere = new JSONObject().put("code", 16).put("file", "https://example.org/a.apk");
        new UpdateCheckResult(activity, elsewhere, true).run();
        // A newer build hosted on another site is not offered; a manual check adds only a third
        // toast.
        assertEquals(3, ShadowToast.shownToastCount());
        new UpdateCheckResult(activity, elsewhere, false).run();
        // No offer dialog appeared for that build, whether the check was manual or automatic.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
