/*
 * Drives the app lock end to end under Robolectric: page "lock" messages go through Page.post, the
 * app asks for confirmation with a biometric prompt, and the result lands in the "lock_on"
 * preference, a toast and a lockChanged page event captured by Page's listener. The second test
 * covers the overlay at start, its unlock button and relocking after a long absence. Each test
 * starts from Page.reset and must call secureDevice before a prompt can appear, because on an
 * unsecured device the request only shows a toast.
 */
package com.albenia.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.SharedPreferences;
import android.hardware.biometrics.BiometricPrompt;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowToast;

/** The app lock, confirmed with the device's screen lock or biometrics. */
@RunWith(RobolectricTestRunner.class)
public class LockTest {
    /**
     * The same "albenia" preferences the app writes, read back to check the stored lock state
     * under "lock_on".
     */
    SharedPreferences prefs;

    @Before
    public void setUp() {
        Page.reset();
        prefs = Page.app().getSharedPreferences("albenia", 0);
    }

    /**
     * Keeps only the second element of each lockChanged detail array, as text; for a detail of
     * ["lockChanged","1"] it adds "1", and a missing element gives an empty string.
     */
    static List<String> lockChanged() {
        List<String> values = new ArrayList<>();
        for (org.json.JSONArray event : Page.events("lockChanged")) {
            values.add(event.optString(1));
        }
        return values;
    }

    /**
     * Marks the keyguard as secure through its shadow; the app checks this before it offers a
     * prompt.
     */
    void secureDevice() {
        shadowOf(Page.app().getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
    }

    @Test
    public void lockMessageTurnsTheLockOnAndOffAfterConfirmation() {
        MainActivity activity = Page.launch();
        // The device is not yet secure, so the message is refused with the needs-screen-lock toast
        // and no prompt.
        Page.post(activity, "{\"t\":\"lock\",\"on\":true}");
        assertEquals(activity.getString(R.string.lock_needs_screen_lock), ShadowToast.getTextOfLatestToast());

        secureDevice();
        Page.post(activity, "{\"t\":\"lock\",\"on\":true}");
        assertEquals(activity.getString(R.string.lock_locked), ShadowBiometricPrompt.getCurrentPrompt().getTitle());
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        // The prompt's result reaches the app through the main looper, so the preference and toast
        // are only updated after idling.
        Page.idle();
        assertTrue(prefs.getBoolean("lock_on", false));
        assertEquals(activity.getString(R.string.lock_on), ShadowToast.getTextOfLatestToast());

        Page.post(activity, "{\"t\":\"lock\",\"on\":false}");
        // A cancelled confirmation must leave the lock on, which the next assertion checks.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "cancel");
        Page.idle();
        assertTrue(prefs.getBoolean("lock_on", false));

        Page.post(activity, "{\"t\":\"lock\",\"on\":false}");
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        Page.idle();
        assertFalse(prefs.getBoolean("lock_on", false));
        assertEquals(activity.getString(R.string.lock_off), ShadowToast.getTextOfLatestToast());
        // Four lock messages give four events, each carrying the state after it: refused while
        // unsecured "0", confirmed on "1", cancelled off "1", confirmed off "0".
        assertEquals(List.of("0", "1", "1", "0"), lockChanged());
    }

    @Test
    public void lockedAppShowsItsOverlayUntilConfirmedAndAfterALongAbsence() {
        // commit writes synchronously, so the activity built next already sees the lock as on when
        // it is created.
        prefs.edit().putBoolean("lock_on", true).commit();
        secureDevice();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        View overlay = activity.lockOverlay;
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // The overlay is the root layout's last child, so it draws above the web page.
        assertSame(overlay, activity.rootLayout.getChildAt(activity.rootLayout.getChildCount() - 1));
        // Child 1 of the overlay holds the title text and child 2 the unlock button used below.
        assertEquals(activity.getString(R.string.lock_locked), ((TextView) activity.lockOverlay.getChildAt(1)).getText().toString());
        BiometricPrompt first = ShadowBiometricPrompt.getCurrentPrompt();
        assertNotNull(first);

        // The unlock button waits while a prompt is up; after a cancel it starts a new one.
        View unlock = activity.lockOverlay.getChildAt(2);
        unlock.performClick();
        // The prompt is still the one opened at start, so the click did not stack a second prompt.
        assertSame(first, ShadowBiometricPrompt.getCurrentPrompt());
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "cancel");
        Page.idle();
        assertEquals(View.VISIBLE, overlay.getVisibility());
        unlock.performClick();
        assertNotSame(first, ShadowBiometricPrompt.getCurrentPrompt());
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        Page.idle();
        assertEquals(View.GONE, overlay.getVisibility());

        // A short stop and start keeps the app unlocked.
        controller.pause().stop();
        controller.start();
        assertEquals(View.GONE, overlay.getVisibility());

        controller.stop();
        // Pushes the recorded stop time 61 seconds into the past, so the next start sees a long
        // absence and shows the overlay again.
        activity.stoppedAt -= 61000;
        controller.start();
        assertEquals(View.VISIBLE, overlay.getVisibility());
    }
}
