package com.xd.vpn;

import static com.xd.vpn.Device.sheetWith;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import backend.Backend;

import java.time.Duration;

import net.spaider.vpn.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The sheets and side jobs of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class SheetsTest {
    private Device device;
    private MainActivity activity;

    @After
    public void close() {
        device.close();
    }

    private void open() throws Exception {
        if (device == null) {
            device = new Device();
        }
        device.grantNotifications().grantVpnConsent();
        activity = device.openMainScreen();
    }

    @Test
    public void menuNotificationShowsTheServersText() throws Exception {
        open();
        activity.findViewById(R.id.linearMenu).performClick();
        sheetWith(R.id.parent_notification).findViewById(R.id.parent_notification).performClick();
        assertEquals("Servers are updated every week.", ((TextView) sheetWith(R.id.TXT_content).findViewById(R.id.TXT_content)).getText().toString());
    }

    @Test
    public void menuShareSendsTheShareText() throws Exception {
        open();
        activity.findViewById(R.id.linearMenu).performClick();
        sheetWith(R.id.parent_share).findViewById(R.id.parent_share).performClick();
        sheetWith(R.id.linear_DownloadLink).findViewById(R.id.linear_DownloadLink).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("A fast and free VPN\n===\n" + Backend.BASE + "/download", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void menuPrivacyOpensThePrivacyUrl() throws Exception {
        open();
        activity.findViewById(R.id.linearMenu).performClick();
        sheetWith(R.id.parent_privacy).findViewById(R.id.parent_privacy).performClick();
        assertEquals(Backend.BASE + "/privacy", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void languageChoiceReopensTheAppInThatLanguage() throws Exception {
        open();
        activity.findViewById(R.id.linearLayoutLanguage).performClick();
        AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(list.getListView()).performItemClick(1);
        assertEquals("fa", activity.prefs.reader.getString("lang", ""));
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        device.close();
        activity = device.launch();
        device.await(() -> activity.prefs.reader.getString("lang_content", "").contains("قطع"));
        device.run(Duration.ofSeconds(20));
        assertEquals("قطع", ((TextView) activity.findViewById(R.id.TXT_ping_details)).getText().toString());
    }

    @Test
    public void rewardSheetWithoutFillEndsOnNotFound() throws Exception {
        open();
        device.connect(activity);
        Dialog reward = sheetWith(R.id.status_alert);
        assertNotNull(reward);
        reward.findViewById(R.id.bt_ok).performClick();
        assertEquals("Loading", ((TextView) reward.findViewById(R.id.del_title_txt)).getText().toString());
        device.run(Duration.ofSeconds(1));
        assertEquals("Ads Not Found - Try Again", ((TextView) reward.findViewById(R.id.del_title_txt)).getText().toString());
    }

    @Test
    public void storeUpdateOpensTheFlowWithItsRequestCode() throws Exception {
        u9.b_2.offeredVersionCode = 290;
        try {
            open();
        } finally {
            u9.b_2.offeredVersionCode = 0;
        }
        assertEquals(124, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void backTwiceWithinTwoSecondsCloses() throws Exception {
        open();
        activity.onBackPressed();
        assertEquals("click back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void customNativeAdCardOpensItsUrlAndCloses() throws Exception {
        device = new Device();
        Backend.settings.put("show_custom_ads_native", true);
        Backend.settings.getJSONArray("admob_list").getJSONObject(0).put("ShowIn_OpenApp_AdmobNative_VpnDisabled", true);
        open();
        assertEquals(android.view.View.VISIBLE, activity.findViewById(R.id.custom_native_ads).getVisibility());
        activity.findViewById(R.id.custom_native_ads).performClick();
        assertEquals(Backend.BASE + "/ads", shadowOf(activity).getNextStartedActivity().getDataString());
        activity.findViewById(R.id.linearLayout_close_ads_custom).performClick();
        assertEquals(android.view.View.GONE, activity.findViewById(R.id.custom_native_ads).getVisibility());
    }

    @Test
    public void notificationDenialsCountThenSettingsOpen() throws Exception {
        open();
        activity.prefs.editor.putInt("deny_POST_NOTIFICATIONS", 1).apply();
        activity.onRequestPermissionsResult(112, new String[]{"android.permission.POST_NOTIFICATIONS"}, new int[]{-1});
        shadowOf(device.app).denyPermissions("android.permission.POST_NOTIFICATIONS");
        activity.findViewById(R.id.Connection_VPN_Manager).performClick();
        sheetWith(R.id.bt_continue).findViewById(R.id.bt_continue).performClick();
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void rateSheetOnEvenCountOpensStoreAboveFourStars() throws Exception {
        device = new Device();
        device.app.getSharedPreferences(AppPrefs.FILE, 0).edit().putInt("open_app", 1).apply();
        open();
        device.connect(activity);
        Dialog rate = sheetWith(R.id.ratingBar);
        ((android.widget.RatingBar) rate.findViewById(R.id.ratingBar)).setRating(5);
        rate.findViewById(R.id.bt_send_review).performClick();
        assertTrue(activity.prefs.reader.getBoolean("rate", false));
        assertEquals("https://play.google.com/store/apps/details?id=net.spaider.vpn", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
