package com.albenia.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.StatusBarManager;
import android.app.role.RoleManager;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.Configuration;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.service.quicksettings.Tile;
import android.view.HapticFeedbackConstants;
import android.view.WindowInsetsController;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;

import app.agent.util.CallState;

import bridge.Bridge;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadow.api.Shadow;

import stubs.ShadowTileRequestStatusBar;

/** The page bridge: who is obeyed, the events it hears, and theme, haptics, assistant, what's new,
 *  tile, widget and share targets. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    MainActivity activity;

    @Before
    public void setUp() {
        Page.reset();
        activity = Page.launch();
    }

    @Test
    public void pageEventsReachTheLiveWebViewAsCustomEvents() {
        MainActivity fresh = Robolectric.buildActivity(MainActivity.class).setup().get();
        Bridge.sendEvent("geoFix", "7", "{\"latitude\":1}");
        Page.idle();
        assertEquals("window.dispatchEvent(new CustomEvent('albenia',{detail:[\"geoFix\",\"7\",\"{\\\"latitude\\\":1}\"]}))",
                shadowOf(fresh.webView).getLastEvaluatedJavascript());
    }

    @Test
    public void onlyTheAgentSitesMainFrameIsObeyed() {
        Page.post(activity, "{\"t\":\"whats-new\"}", "https://example.org", true);
        Page.post(activity, "{\"t\":\"whats-new\"}", Page.AGENT, false);
        Page.post(activity, "whats-new", Page.AGENT, true);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        Page.post(activity, "{\"t\":\"whats-new\"}");
        assertEquals("- Ask screen and home-screen widget\n- Downloads save to Downloads",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    static boolean lightBars(MainActivity activity) {
        WindowInsetsController bars = activity.getWindow().getInsetsController();
        return (bars.getSystemBarsAppearance() & WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS) != 0;
    }

    @Test
    public void themeSetsBarStylesOnChange() {
        Page.post(activity, "{\"t\":\"theme\",\"dark\":false}");
        assertEquals(Boolean.FALSE, activity.darkTheme);
        assertTrue(lightBars(activity));
        Page.post(activity, "{\"t\":\"theme\"}");
        assertEquals(Boolean.TRUE, activity.darkTheme);
        assertFalse(lightBars(activity));
    }

    @Test
    public void hapticsGiveViewFeedbackForKnownKindsOnly() {
        Page.post(activity, "{\"t\":\"haptic\",\"k\":\"tick\"}");
        assertEquals(HapticFeedbackConstants.CLOCK_TICK, shadowOf(activity.webView).lastHapticFeedbackPerformed());
        Page.post(activity, "{\"t\":\"haptic\",\"k\":\"success\"}");
        assertEquals(HapticFeedbackConstants.CONFIRM, shadowOf(activity.webView).lastHapticFeedbackPerformed());
        Page.post(activity, "{\"t\":\"haptic\",\"k\":\"buzz\"}");
        assertEquals(HapticFeedbackConstants.CONFIRM, shadowOf(activity.webView).lastHapticFeedbackPerformed());

    }

    @Test
    public void assistantRoleIsRequestedOrReported() {
        Page.post(activity, "{\"t\":\"assistant\"}");
        assertEquals(activity.getString(R.string.assistant_unavailable), ShadowToast.getTextOfLatestToast());

        RoleManager roles = activity.getSystemService(RoleManager.class);
        shadowOf(roles).addAvailableRole(RoleManager.ROLE_ASSISTANT);
        Page.post(activity, "{\"t\":\"assistant\"}");
        assertEquals(41, shadowOf(activity).getNextStartedActivityForResult().requestCode);

        shadowOf(roles).addHeldRole(RoleManager.ROLE_ASSISTANT);
        Page.post(activity, "{\"t\":\"assistant\"}");
        Page.idle();
        assertEquals("[\"assistantRole\",\"1\"]", Page.events("assistantRole").get(0).toString());
    }

    @Test
    public void audioRouteAndPictureInPictureAreReported() {
        AudioManager audio = activity.getSystemService(AudioManager.class);
        shadowOf(audio).addOutputDevice(AudioDeviceInfoBuilder.newBuilder()
                .setType(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP).build(), true);
        shadowOf(audio).addOutputDevice(AudioDeviceInfoBuilder.newBuilder()
                .setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build(), true);
        activity.updateAudioRoute(false);
        activity.onPictureInPictureModeChanged(true, new Configuration());
        Page.idle();
        List<String> sent = new ArrayList<>();
        for (org.json.JSONArray event : Page.events) {
            sent.add(event.toString());
        }
        assertEquals(List.of("[\"audioRoute\",\"bluetooth\"]", "[\"audioRoute\",\"headphones\"]", "[\"pip\",\"1\"]"), sent);
    }

    @Test
    public void tileAndWidgetRequestsAnswerTheUser() {
        ShadowTileRequestStatusBar statusBar =
                Shadow.extract(activity.getSystemService(StatusBarManager.class));
        for (int answer : new int[] {2, 1, 0}) {
            ShadowToast.reset();
            statusBar.resultCode = answer;
            Page.post(activity, "{\"t\":\"add-tile\"}");
            assertEquals(answer == 0 ? null : activity.getString(R.string.tile_added),
                    ShadowToast.getTextOfLatestToast());
        }
        assertEquals(CallTile.class.getName(), statusBar.requestedTile.getClassName());
        assertEquals(activity.getString(R.string.tile_call), statusBar.requestedLabel);

        Page.post(activity, "{\"t\":\"add-widget\"}");
        assertEquals(activity.getString(R.string.widget_add_by_hand), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void callTileIsActiveDuringACallAndOpensTheCallPage() {
        CallTile tile = Robolectric.setupService(CallTile.class);
        tile.onStartListening();
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());

        VoiceService.callState = new CallState("listening", false, false);
        tile.onStartListening();
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());

        tile.onClick();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(Page.AGENT + "/chat/chief?call=1", opened.getDataString());
    }

    @Test
    public void shareTargetsBecomeLongLivedShortcuts() {
        ShortcutManagerCompat.pushDynamicShortcut(activity, new ShortcutInfoCompat.Builder(activity, "share-old")
                .setShortLabel("Old").setIntent(new Intent(Intent.ACTION_VIEW)).build());
        Page.post(activity, "{\"t\":\"share-targets\",\"list\":[{\"id\":\"ops\",\"title\":\" Ops \"},"
                + "{\"id\":\"Bad Id\",\"title\":\"x\"},{\"id\":\"fin\",\"title\":\"  \"},{\"id\":\"ops\",\"title\":\"Again\"},"
                + "{\"id\":\"a\",\"title\":\"A\"},{\"id\":\"b\",\"title\":\"B\"},{\"id\":\"c\",\"title\":\"C\"},"
                + "{\"id\":\"d\",\"title\":\"D\"}]}");

        List<String> found = new ArrayList<>();
        for (ShortcutInfo info : activity.getSystemService(ShortcutManager.class).getDynamicShortcuts()) {
            if (info.getId().startsWith("share-")) {
                assertTrue(info.isLongLived());
                assertEquals(Set.of("com.albenia.agent.SHARE_TARGET"), info.getCategories());
                found.add(info.getRank() + " " + info.getId() + " " + info.getShortLabel() + " " + info.getIntent().getData());
            }
        }
        found.sort(null);
        assertEquals(List.of("10 share-ops Ops " + Page.AGENT + "/chat/ops", "11 share-a A " + Page.AGENT + "/chat/a",
                "12 share-b B " + Page.AGENT + "/chat/b", "13 share-c C " + Page.AGENT + "/chat/c"), found);
        assertEquals(7, ShortcutManagerCompat.getDynamicShortcuts(activity).size());
    }
}
