/*
 * Robolectric tests that drive MainActivity on a Device against the local Backend, from the
 * connect button through to the engines and their state. Each test builds a Device first,
 * optionally granting notification and VPN consent, then opens the main screen, then taps or
 * connects. Results are read from the status text, the profile, the stored preferences and the
 * engine state, and close() shuts the activity after each test. Backend's servers and settings are
 * changed before open(), since the app reads them while starting.
 */
package com.xd.vpn;

import static com.xd.vpn.Device.sheetWith;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import backend.Backend;

import com.tencent.mmkv.MMKV;

import de.blinkt.openvpn.core.k_2;

import java.time.Duration;

import net.spaider.vpn.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import v2ray.ang.util.AngConfigManager;

/** Connect, disconnect and the protocol choice, from the connect button through the engines. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    /**
     * A new Device per test; close() uses it after every test.
     */
    private Device device;
    private MainActivity activity;

    @After
    public void close() {
        device.close();
    }

    private void open() throws Exception {
        activity = device.openMainScreen();
    }

    private String status() {
        // TXT_ping_details is where the app shows the connection status the tests compare.
        return ((TextView) activity.findViewById(R.id.TXT_ping_details)).getText().toString();
    }

    private void tapConnect() {
        activity.findViewById(R.id.Connection_VPN_Manager).performClick();
    }

    /** Connects and waits out the connection-check sheet. */
    private void connect() throws Exception {
        device.connect(activity);
        // Device.connect returns only after the connection-check sheet has ended, so the status
        // should already read Connected.
        assertEquals("Connected", status());
    }

    private void openConnected() throws Exception {
        device = new Device().grantNotifications().grantVpnConsent();
        open();
        connect();
    }

    @Test
    public void connectXdShAsksForNotificationsThenConnectsThroughOpenVpn() throws Exception {
        device = new Device();
        open();
        tapConnect();
        // Without the notification permission, the first tap opens the sheet holding bt_continue
        // instead of connecting.
        assertNotNull(sheetWith(R.id.bt_continue));
        device.grantNotifications();
        tapConnect();
        // Now that notifications are granted, the tap goes on to start an activity for result:
        // VpnService.prepare still returns an intent, as VPN consent has not been granted yet.
        assertEquals(85, org.robolectric.Shadows.shadowOf(activity).getNextStartedActivityForResult().requestCode);
        device.grantVpnConsent();
        device.run(Duration.ofSeconds(4));
        tapConnect();
        // Right after the tap, before any server has answered, the status reads "finding server".
        assertEquals("finding server", status());
        device.run(Duration.ofSeconds(2));
        // await gives the backend real time without moving the app's clock.
        device.await(() -> activity.isVpnConnected());
        assertEquals("127.0.0.1", activity.getProfile().remoteHost);
        assertTrue(activity.getProfile().z);
        assertFalse(activity.getProfile().A);
        assertEquals("XD VPN", activity.getProfile().d);
        // The connect also leaves local DNS switched on in MMKV's SETTING store and one server in
        // the V2Ray config manager.
        assertEquals("true", MMKV.mmkvWithID("SETTING", MMKV.MULTI_PROCESS_MODE).decodeString("pref_local_dns_enabled"));
        assertEquals(1, AngConfigManager.INSTANCE.servers.size());
        assertTrue(k_2.i());

        device.run(Duration.ofSeconds(1));
        // One second after connecting, the connection-check sheet with its progress bar is up.
        Dialog check = sheetWith(R.id.custom_progressbar);
        assertNotNull(check);
        device.run(Duration.ofSeconds(3));
        // Either the sheet has already closed or its progress has started to move.
        device.await(() -> !check.isShowing() || ((com.skydoves.progressview.ProgressView) check.findViewById(R.id.custom_progressbar)).getProgress() > 0);
        device.runUntil(() -> !check.isShowing());
        assertEquals("CONNECTED", ((TextView) activity.findViewById(R.id.TXT_title)).getText().toString());
        // A finished check raises open_app, to 1 on this first connection.
        assertEquals(1, activity.prefs.reader.getInt("open_app", 0));
        assertEquals("Connected", status());
    }

    @Test
    public void connectXdRayThroughTheRayEngine() throws Exception {
        device = new Device().grantNotifications().grantVpnConsent();
        open();
        // Choosing the ray protocol stores VpnType xd_ray at once, before any connect.
        activity.findViewById(R.id.XD_RAY_RadioBtn).performClick();
        assertEquals("xd_ray", activity.prefs.reader.getString("VpnType", ""));
        connect();
        // The V2Ray view model reports running, and the selected ray server points at
        // Backend.PORT.
        assertTrue(Boolean.TRUE.equals(activity.mainViewModel.isRunning().getValue()));
        assertFalse(k_2.i());
        assertEquals(Backend.PORT, AngConfigManager.INSTANCE.selected.port);
    }

    @Test
    public void allProtocolsDisabledConnectsOpenVpnDirectly() throws Exception {
        device = new Device().grantNotifications().grantVpnConsent();
        // With all three protocols disabled by the server settings, VpnType falls back to
        // "openvpn" when the app opens.
        Backend.settings.put("global_enable_xd_sh", false).put("global_enable_xd_tunnel", false).put("global_enable_xd_ray", false);
        open();
        assertEquals("openvpn", activity.prefs.reader.getString("VpnType", ""));
        connect();
        assertTrue(k_2.i());
        assertEquals("127.0.0.1", activity.getProfile().remoteHost);
    }

    @Test
    public void serverLackingTheProtocolIsSkipped() throws Exception {
        device = new Device().grantNotifications().grantVpnConsent();
        JSONObject tunnelOnly = new JSONObject(Backend.servers.getJSONObject(0).toString()).put("ip", "127.0.0.2");
        tunnelOnly.getJSONObject("data_tunnel").remove("xd_sh");
        Backend.servers.put(tunnelOnly);
        open();
        connect();
        assertEquals("127.0.0.1", activity.prefs.reader.getString("real_ip", ""));
    }

    /** Taps connect on the only server, whose xd_sh data the test has changed, until the app gives up. */
    private void connectEndsOnTryAgain() throws Exception {
        open();
        try {
            tapConnect();
            device.run(Duration.ofSeconds(2));
            device.await(() -> status().equals("Try Again"));
        } catch (Device.ProcessExit expected) {
            // restartApp ends the process once the ten tries are spent.
        }
        // Whether the app exited or just stopped trying, the status has to read Try Again and no
        // VPN may be up.
        assertEquals("Try Again", status());
        assertFalse(activity.isVpnConnected());
    }

    /** Sets up a new device and returns its only server's tunnel data, for the test to change before the start. */
    private JSONObject tunnelDataOfNewDevice() throws Exception {
        device = new Device().grantNotifications().grantVpnConsent();
        // Returns the live object from Backend.servers, so edits made before open() are what the
        // app downloads.
        return Backend.servers.getJSONObject(0).getJSONObject("data_tunnel");
    }

    @Test
    public void tenFailedPingsEndOnTryAgain() throws Exception {
        // host_ping now points to an address where the ping fails, so every try fails.
        tunnelDataOfNewDevice().getJSONObject("xd_sh").put("host_ping", "127.0.0.1:1");
        connectEndsOnTryAgain();
    }

    @Test
    public void noServerWithTheProtocolEndsOnTryAgain() throws Exception {
        tunnelDataOfNewDevice().remove("xd_sh");
        connectEndsOnTryAgain();
    }

    @Test
    public void noServerWithCheckPingEndsOnTryAgain() throws Exception {
        tunnelDataOfNewDevice().getJSONObject("xd_sh").remove("CheckPing");
        connectEndsOnTryAgain();
    }

    /** Taps connect on a device that leaves the OpenVPN engine's start waiting, as a slow engine would. */
    private void connectWithOpenVpnHeld() throws Exception {
        device = new Device().grantNotifications().grantVpnConsent();
        // startServices skips onStartCommand for held classes, so OpenVPN never reports connected.
        device.held.add(de.blinkt.openvpn.core.OpenVPNService.class);
        open();
        tapConnect();
    }

    @Test
    public void stillConnectingAfterTwentySecondsIsTornDownAndReported() throws Exception {
        connectWithOpenVpnHeld();
        device.runUntil(() -> status().equals("Connecting"));
        // The app counts the 20 s on the wall clock, in polls on its own clock.
        for (int i = 0; i < 40 && !Backend.reportedIps.contains("127.0.0.1"); i++) {
            Thread.sleep(700);
            device.run(Duration.ofMillis(2500));
        }
        // After the timeout, the app reports the server's IP to the backend, shows Disconnected,
        // and switches the title and background to their error look.
        assertTrue(Backend.reportedIps.contains("127.0.0.1"));
        assertEquals("Disconnected", status());
        assertEquals("ERROR", ((TextView) activity.findViewById(R.id.TXT_title)).getText().toString());
        assertEquals(R.drawable.toast_warning, org.robolectric.Shadows.shadowOf(((android.widget.ImageView) activity.findViewById(R.id.IMG_bg)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void tapWhileConnectingCancels() throws Exception {
        connectWithOpenVpnHeld();
        // The second tap comes only once the status is Connecting and the button is back at full
        // alpha.
        device.runUntil(() -> status().equals("Connecting") && activity.findViewById(R.id.Connection_VPN_Manager).getAlpha() == 1f);
        tapConnect();
        // Cancelling takes effect at once: the status is Disconnected without any clock passing.
        assertEquals("Disconnected", status());
        device.run(Duration.ofSeconds(4));
        // Four seconds later the button is at full alpha again.
        assertEquals(1f, activity.findViewById(R.id.Connection_VPN_Manager).getAlpha(), 0f);
    }

    @Test
    public void disconnectAsksThenWaitsThenStopsEveryEngine() throws Exception {
        openConnected();
        tapConnect();
        Dialog ask = sheetWith(R.id.disconnect_alert);
        // bt_no closes the sheet and keeps the connection.
        ask.findViewById(R.id.bt_no).performClick();
        assertFalse(ask.isShowing());
        assertTrue(activity.isVpnConnected());
        device.run(Duration.ofSeconds(4));
        tapConnect();
        Dialog confirm = sheetWith(R.id.disconnect_alert);
        // bt_ok does not close the sheet: it hides the button, shows the progress bar and titles
        // the sheet Disconnecting.
        confirm.findViewById(R.id.bt_ok).performClick();
        assertEquals(View.GONE, confirm.findViewById(R.id.bt_ok).getVisibility());
        assertEquals(View.VISIBLE, confirm.findViewById(R.id.custom_progressbar).getVisibility());
        assertEquals("Disconnecting", ((TextView) confirm.findViewById(R.id.del_title_txt)).getText().toString());
        // Thirteen seconds of app clock are enough for the wait to end, the sheet to close, every
        // engine to stop and the VPN network to go away.
        device.run(Duration.ofSeconds(13));
        assertFalse(confirm.isShowing());
        assertFalse(k_2.i());
        assertFalse(activity.hasVpnNetwork());
        assertEquals("Disconnected", status());
    }

    @Test
    public void disconnectWaitEndingWhilePausedFinishesOnResume() throws Exception {
        openConnected();
        tapConnect();
        sheetWith(R.id.disconnect_alert).findViewById(R.id.bt_ok).performClick();
        // Paused before the wait ends: after 13 s the engine is still up, and the stop only runs
        // once the activity resumes.
        device.controller.pause();
        device.run(Duration.ofSeconds(13));
        assertTrue(k_2.i());
        device.controller.resume();
        assertFalse(k_2.i());
        assertEquals("Disconnected", status());
    }

    @Test
    public void protocolChoiceRefusedWhileConnected() throws Exception {
        openConnected();
        // Picking another protocol while connected shows a toast and keeps xd_sh, both checked on
        // screen and stored as VpnType.
        activity.findViewById(R.id.XD_TUNNEL_RadioBtn).performClick();
        assertEquals("Disconnect VPN and Try Again", ShadowToast.getTextOfLatestToast());
        assertTrue(((android.widget.RadioButton) activity.findViewById(R.id.XD_SH_RadioBtn)).isChecked());
        assertEquals("xd_sh", activity.prefs.reader.getString("VpnType", ""));
    }
}
