/*
 * Robolectric tests of the app's start: each builds a Device, may change Backend's settings or
 * refusal or preload preferences, then launches MainActivity. They follow the splash, the
 * initialize request and the sheets it can bring by advancing simulated time and awaiting the
 * stored server_list. The protocols, open message and update version they expect all come from
 * Backend, which each test edits after new Device() and before launch.
 */
package com.xd.vpn;

import static com.xd.vpn.Device.sheetWith;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import backend.Backend;

import java.time.Duration;

import net.spaider.vpn.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The start: splash, the server bootstrap, and the sheets it may bring. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Set first in every test, because close() after each test uses it.
     */
    private Device device;

    @After
    public void close() {
        device.close();
    }

    /**
     * Throws ClassCastException when the view is not a TextView, and NullPointerException when no
     * view has the id.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void firstStartShowsSplashThenMainScreenWithServers() throws Exception {
        device = new Device();
        MainActivity activity = device.launch();
        // Right after launch the splash shows and the main screen is hidden.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.linear_splash).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.linear_main).getVisibility());
        device.await(() -> activity.prefs.reader.contains("server_list"));
        // Four seconds after the servers are stored, the splash still reads Getting… and xd_sh is
        // already saved as the protocol.
        device.run(Duration.ofSeconds(4));
        assertTrue(text(activity.getWindow().getDecorView(), R.id.TXT_circleView).startsWith("Getting"));
        assertEquals("xd_sh", activity.prefs.reader.getString("VpnType", ""));

        // Eighteen more seconds, 22 after the servers arrived, bring the main screen with the
        // three protocol choices and xd_sh chosen.
        device.run(Duration.ofSeconds(18));
        assertEquals(View.GONE, activity.findViewById(R.id.linear_splash).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.linear_main).getVisibility());
        assertEquals("Disconnected", text(activity.getWindow().getDecorView(), R.id.TXT_ping_details));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.XD_RAY_RadioBtn).getVisibility());
        assertTrue(((android.widget.RadioButton) activity.findViewById(R.id.XD_SH_RadioBtn)).isChecked());
        // The store offers no update by default, so no update flow opens.
        assertEquals(null, org.robolectric.Shadows.shadowOf(activity).getNextStartedActivityForResult());
    }

    /**
     * Under a Persian locale the test passes only if server_list gets stored, which needs the
     * backend to accept the request's auth; the backend formats the hour with Locale.US digits.
     */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "fa")
    public void requestsAreSignedInLatinDigitsWhateverTheLocale() throws Exception {
        device = new Device();
        MainActivity activity = device.launch();
        device.await(() -> activity.prefs.reader.contains("server_list"));
    }

    @Test
    public void oneEnabledProtocolShowsNoChoice() throws Exception {
        device = new Device();
        // With two protocols off and tunnel as the default, the one protocol left is chosen and
        // its radio button is hidden.
        Backend.settings.put("global_enable_xd_sh", false).put("global_enable_xd_ray", false).put("default_protocol", "xd_tunnel");
        MainActivity activity = device.launch();
        device.run(Duration.ofSeconds(20));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.linear_main).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.XD_TUNNEL_RadioBtn).getVisibility());
        assertEquals("xd_tunnel", activity.prefs.reader.getString("VpnType", ""));
    }

    @Test
    public void serverErrorIsToastedAndEveryDomainTriedThenTryAgain() throws Exception {
        device = new Device();
        // Every initialize now answers an error with this body; the app toasts it on each attempt,
        // six times within 25 seconds, and ends on Error with Try Again over the splash.
        Backend.refusal = "Down for maintenance";
        MainActivity activity = device.launch();
        device.run(Duration.ofSeconds(25));
        assertEquals("Down for maintenance", ShadowToast.getTextOfLatestToast());
        assertEquals(6, ShadowToast.shownToastCount());
        assertEquals("Error", text(activity.getWindow().getDecorView(), R.id.TXT_circleView));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.BTN_TryAgain).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.linear_splash).getVisibility());
    }

    @Test
    public void noNetworkShowsSheetWhoseRetryReopens() throws Exception {
        device = new Device();
        // noNetwork is set before launch, so the retry sheet is up without any time passing.
        device.noNetwork();
        MainActivity activity = device.launch();
        Dialog sheet = sheetWith(R.id.BTN_RetryVpn);
        assertNotNull(sheet);
        // Retry restarts the app: this activity finishes and a new MainActivity is started.
        sheet.findViewById(R.id.BTN_RetryVpn).performClick();
        assertTrue(activity.isFinishing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void rulesSheetOnFirstStartUntilAccepted() throws Exception {
        device = new Device();
        MainActivity activity = device.launch();
        // accept_rules is unset on a first start, so the rules sheet shows.
        Dialog rules = sheetWith(R.id.BTN_submit);
        assertNotNull(rules);
        // The word on the close placeholder passes the tap on to the control under it.
        device.tap(rules, "Close");
        assertFalse(rules.isShowing());
        assertTrue(activity.prefs.reader.getBoolean("accept_rules", false));
        // The first activity is torn down and the shadow's dialog list is reset, so sheetWith
        // cannot find the old sheet; the relaunch keeps the stored accept_rules.
        device.controller.pause().stop().destroy();
        ShadowDialog.reset();
        device.launch();
        assertEquals(null, sheetWith(R.id.BTN_submit));
    }

    @Test
    public void openMessageOnEveryThirdOpenOnlyWhenNew() throws Exception {
        device = new Device();
        Backend.settings.put("open_message", "New servers in Europe");
        // open_main_app preset to 2 makes this launch the third; the message counts as new because
        // last_open_message is empty, and it is stored once shown.
        device.app.getSharedPreferences(AppPrefs.FILE, 0).edit().putInt("open_main_app", 2).apply();
        MainActivity activity = device.launch();
        device.run(Duration.ofSeconds(2));
        Dialog message = sheetWith(R.id.TXT_content);
        assertEquals("New servers in Europe", text(message.getWindow().getDecorView(), R.id.TXT_content));
        assertEquals("New servers in Europe", activity.prefs.reader.getString("last_open_message", ""));
    }

    @Test
    public void forcedUpdateSheetOpensUpdateUrl() throws Exception {
        device = new Device();
        // 300 is twenty above this build, since SheetsTest's 290 is ten above it; with
        // update_force set, the sheet cannot be cancelled.
        Backend.settings.put("last_version", 300).put("update_force", true);
        MainActivity activity = device.launch();
        device.run(Duration.ofSeconds(2));
        Dialog update = sheetWith(R.id.BTN_update);
        assertNotNull(update);
        assertFalse(shadowOf(update).isCancelable());
        update.findViewById(R.id.BTN_update).performClick();
        assertEquals(Backend.BASE + "/update", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
