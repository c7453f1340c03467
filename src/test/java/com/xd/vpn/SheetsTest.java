/*
 * Robolectric tests that open MainActivity through Device and drive the menu sheets, sharing,
 * language, reward, rate, ad, consent, update, back and toast flows. They assert on views, stored
 * preferences and the intents the activity starts. Each test ends in close(), so each must leave
 * device set, either through open() or by constructing it first. Tests that edit Backend.settings,
 * preload preferences or fill an ad placement construct the Device first, make the change, and
 * only then call open(), which reuses that Device, so the launch sees the change. Simulated time
 * is advanced with device.run, and device.await waits for a condition.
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
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import backend.Backend;

import java.time.Duration;

import net.spaider.vpn.R;

import com.fyber.fairbid.ads.Interstitial;
import com.fyber.fairbid.ads.Rewarded;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The sheets and side jobs of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class SheetsTest {
    /**
     * Created either by open() or by a test before it calls open(); open() reuses it rather than
     * replacing it.
     */
    private Device device;
    private MainActivity activity;

    /**
     * Runs after every test and uses device without a null check, so every test must have set
     * device by the time it ends.
     */
    @After
    public void close() {
        device.close();
    }

    /**
     * Grants both permissions before the screen opens so neither request interrupts the flow under
     * test; the notification test denies notifications itself afterwards.
     */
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
        // sheetWith(id) gives the shown sheet that holds a view with that id, or null when none
        // does, as later tests assert; the content sheet is looked up again after the tap.
        activity.findViewById(R.id.linearMenu).performClick();
        sheetWith(R.id.parent_notification).findViewById(R.id.parent_notification).performClick();
        assertEquals("Servers are updated every week.", ((TextView) sheetWith(R.id.TXT_content).findViewById(R.id.TXT_content)).getText().toString());
    }

    /** Picks the option of the menu's share sheet and returns what the chooser is given to send. */
    private Intent shareThrough(int option) throws Exception {
        open();
        activity.findViewById(R.id.linearMenu).performClick();
        sheetWith(R.id.parent_share).findViewById(R.id.parent_share).performClick();
        sheetWith(option).findViewById(option).performClick();
        // The started activity is the system chooser, and the intent it is asked to send is
        // carried in its EXTRA_INTENT, which is what the share tests inspect.
        return shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void menuShareSendsTheShareText() throws Exception {
        Intent send = shareThrough(R.id.linear_DownloadLink);
        assertEquals("A fast and free VPN\n===\n" + Backend.BASE + "/download", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void menuShareOffersTheInstalledApkThroughTheFileProvider() throws Exception {
        Intent send = shareThrough(R.id.linear_ApkFile);
        // The APK is offered as a content URI of the app's FileProvider, pointing at a copy in the
        // external cache's ExtractedApk folder; the copy must match the installed APK at sourceDir
        // byte for byte.
        assertEquals("content://net.spaider.vpn.provider/extracted_apk/xdvpn.apk", send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        java.io.File copy = new java.io.File(activity.getExternalCacheDir(), "ExtractedApk/xdvpn.apk");
        assertTrue(java.util.Arrays.equals(java.nio.file.Files.readAllBytes(new java.io.File(activity.getApplicationInfo().sourceDir).toPath()), java.nio.file.Files.readAllBytes(copy.toPath())));
    }

    @Test
    public void menuShareSendsTheStoreLink() throws Exception {
        Intent send = shareThrough(R.id.linear_PlayStoreLink);
        assertEquals("A fast and free VPN\n===\nhttps://play.google.com/store/apps/details?id=net.spaider.vpn", send.getStringExtra(Intent.EXTRA_TEXT));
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
        // Waits until the language flag has loaded as a bitmap before the language row is tapped.
        device.await(() -> ((android.widget.ImageView) activity.findViewById(R.id.IMG_Language)).getDrawable() instanceof android.graphics.drawable.BitmapDrawable);
        activity.findViewById(R.id.linearLayoutLanguage).performClick();
        AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position 1 in the list is the entry that stores "fa"; choosing it saves the language,
        // finishes this activity and starts a new MainActivity.
        shadowOf(list.getListView()).performItemClick(1);
        assertEquals("fa", activity.prefs.reader.getString("lang", ""));
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The restart is imitated by closing the device and launching again; the saved "fa" makes
        // initialize return the Persian language content, which is awaited through the
        // lang_content preference.
        device.close();
        activity = device.launch();
        device.await(() -> activity.prefs.reader.getString("lang_content", "").contains("قطع"));
        // About 20 simulated seconds let the splash give way to the main screen, whose status line
        // then shows the same Persian string.
        device.run(Duration.ofSeconds(20));
        assertEquals("قطع", ((TextView) activity.findViewById(R.id.TXT_ping_details)).getText().toString());
    }

    @Test
    public void rewardSheetWithoutFillEndsOnNotFound() throws Exception {
        open();
        // With no reward placement filled, connecting brings the reward sheet; its OK button
        // starts a load that ends on the not-found title after one simulated second.
        device.connect(activity);
        Dialog reward = sheetWith(R.id.status_alert);
        assertNotNull(reward);
        reward.findViewById(R.id.bt_ok).performClick();
        assertEquals("Loading", ((TextView) reward.findViewById(R.id.del_title_txt)).getText().toString());
        device.run(Duration.ofSeconds(1));
        assertEquals("Ads Not Found - Try Again", ((TextView) reward.findViewById(R.id.del_title_txt)).getText().toString());
    }

    @Test
    public void backTwiceWithinTwoSecondsCloses() throws Exception {
        open();
        // The first back press only toasts; the second, with no simulated time passed, falls
        // inside the two-second window and finishes the activity.
        activity.onBackPressed();
        assertEquals("click back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void customNativeAdCardOpensItsUrlAndCloses() throws Exception {
        // Constructed here so the settings below are changed before open() launches the app.
        device = new Device();
        // The custom native card needs both the global switch and the open-app flag for a
        // disconnected VPN.
        Backend.settings.put("show_custom_ads_native", true);
        Backend.settings.getJSONArray("admob_list").getJSONObject(0).put("ShowIn_OpenApp_AdmobNative_VpnDisabled", true);
        open();
        assertEquals(android.view.View.VISIBLE, activity.findViewById(R.id.custom_native_ads).getVisibility());
        // The stand-in's ad image is 120 pixels wide.
        device.await(() -> ((android.widget.ImageView) activity.findViewById(R.id.custom_native_ads_image)).getDrawable() instanceof android.graphics.drawable.BitmapDrawable image && image.getBitmap().getWidth() == 120);
        // The card opens the ad URL given in the backend's settings, and its own close control
        // hides it.
        activity.findViewById(R.id.custom_native_ads).performClick();
        assertEquals(Backend.BASE + "/ads", shadowOf(activity).getNextStartedActivity().getDataString());
        activity.findViewById(R.id.linearLayout_close_ads_custom).performClick();
        assertEquals(android.view.View.GONE, activity.findViewById(R.id.custom_native_ads).getVisibility());
    }

    @Test
    public void notificationDenialsCountThenSettingsOpen() throws Exception {
        open();
        // One denial is stored beforehand, so the denied result for request code 112 (-1 is
        // PERMISSION_DENIED) adds to that count.
        activity.prefs.editor.putInt("deny_POST_NOTIFICATIONS", 1).apply();
        activity.onRequestPermissionsResult(112, new String[]{"android.permission.POST_NOTIFICATIONS"}, new int[]{-1});
        // The shadow must also report the permission as denied, so the connect tap finds it
        // missing and the sheet's continue button goes to the app's notification settings.
        shadowOf(device.app).denyPermissions("android.permission.POST_NOTIFICATIONS");
        activity.findViewById(R.id.Connection_VPN_Manager).performClick();
        sheetWith(R.id.bt_continue).findViewById(R.id.bt_continue).performClick();
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
    }

    /** The rate sheet that a confirmed connection on an even count brings. */
    private Dialog rateSheetAfterConnect() throws Exception {
        device = new Device();
        // Written before open() so that the launch reads open_app as 1.
        device.app.getSharedPreferences(AppPrefs.FILE, 0).edit().putInt("open_app", 1).apply();
        open();
        device.connect(activity);
        return sheetWith(R.id.ratingBar);
    }

    @Test
    public void rateSheetOnEvenCountOpensStoreAboveFourStars() throws Exception {
        Dialog rate = rateSheetAfterConnect();
        ((android.widget.RatingBar) rate.findViewById(R.id.ratingBar)).setRating(5);
        // Five stars store the rate flag and open the store page; the next test shows that three
        // stars do neither.
        rate.findViewById(R.id.bt_send_review).performClick();
        assertTrue(activity.prefs.reader.getBoolean("rate", false));
        assertEquals("https://play.google.com/store/apps/details?id=net.spaider.vpn", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void rateSheetAsksForStarsAtZeroAndClosesBelowFive() throws Exception {
        Dialog rate = rateSheetAfterConnect();
        // No stars are set yet, so the rating is 0 and sending only toasts, leaving the sheet
        // open.
        rate.findViewById(R.id.bt_send_review).performClick();
        assertEquals("Choose Rate On Stars Between 1 to 5", ShadowToast.getTextOfLatestToast());
        assertTrue(rate.isShowing());
        ((android.widget.RatingBar) rate.findViewById(R.id.ratingBar)).setRating(3);
        // Three stars, below the four the store page needs, close the sheet with no flag stored
        // and no activity started.
        rate.findViewById(R.id.bt_send_review).performClick();
        assertFalse(rate.isShowing());
        assertFalse(activity.prefs.reader.getBoolean("rate", false));
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    /** The server's ad settings; each test that fills a placement names its own, as fills last. */
    private static JSONObject ads() throws Exception {
        // Edits to this object reach the app because Backend.initialize copies settings on every
        // request; tests make them between new Device() and open().
        return Backend.settings.getJSONArray("admob_list").getJSONObject(0);
    }

    private Dialog rewardSheetAfterConnect(String placement, boolean completes) throws Exception {
        device = new Device();
        // The placement id links the server settings to the fill, and completes says whether the
        // ad plays to its end.
        ads().put("FairBidUnitId_reward", placement);
        Rewarded.fill(placement, completes);
        open();
        device.connect(activity);
        Dialog reward = sheetWith(R.id.status_alert);
        // OK starts the reward ad; one simulated second lets it load and end before the sheet is
        // returned.
        reward.findViewById(R.id.bt_ok).performClick();
        device.run(Duration.ofSeconds(1));
        return reward;
    }

    @Test
    public void rewardWatchedToTheEndIncreasesTheSpeed() throws Exception {
        Dialog reward = rewardSheetAfterConnect("placement-reward-watched", true);
        assertEquals("SUCCESS - Your Speed Increased", ((TextView) reward.findViewById(R.id.del_title_txt)).getText().toString());
        // getCreatedFromResId shows that the icon was set from R.drawable.tick.
        assertEquals(R.drawable.tick, shadowOf(((android.widget.ImageView) reward.findViewById(R.id.status_alert)).getDrawable()).getCreatedFromResId());
        assertEquals(android.view.View.GONE, reward.findViewById(R.id.bt_ok).getVisibility());
    }

    @Test
    public void rewardLeftBeforeItsEndGivesTheErrorAndAnotherTry() throws Exception {
        Dialog reward = rewardSheetAfterConnect("placement-reward-left", false);
        assertEquals("Error - You must wait until end ADS", ((TextView) reward.findViewById(R.id.del_title_txt)).getText().toString());
        assertEquals("Try Again", ((TextView) reward.findViewById(R.id.bt_ok)).getText().toString());
    }

    @Test
    public void openAppAdEndsTheSplashEarly() throws Exception {
        device = new Device();
        // JSONObject.put returns the same object, so the chain enables the open-app interstitial
        // for a disconnected VPN and names its filled placement.
        ads().put("ShowIn_OpenApp_AdmobInterstitial", true).put("ShowIn_OpenApp_AdmobInterstitial_VpnDisabled", true).put("FairBidUnitId_bc", "placement-bc-filled");
        Interstitial.fill("placement-bc-filled");
        // With the rules accepted and ad consent given beforehand, neither the rules sheet nor the
        // consent question holds up the splash.
        device.app.getSharedPreferences(AppPrefs.FILE, 0).edit().putBoolean("accept_rules", true).putBoolean("ads_consent", true).apply();
        activity = device.launch();
        device.await(() -> activity.prefs.reader.contains("server_list"));
        // Six seconds after the servers arrive is less than the splash takes without an ad:
        // StartTest still finds the splash showing four seconds in, and gives it 22.
        device.run(Duration.ofSeconds(6));
        assertEquals(android.view.View.GONE, activity.findViewById(R.id.linear_splash).getVisibility());
    }

    @Test
    public void afterConnectAdEndsTheCheckWaitEarly() throws Exception {
        device = new Device();
        // With the post-connect check off, the filled ac interstitial is what follows the connect.
        Backend.settings.put("check_connection_after_connect", false);
        ads().put("FairBidUnitId_ac", "placement-ac-filled");
        Interstitial.fill("placement-ac-filled");
        open();
        activity.findViewById(R.id.Connection_VPN_Manager).performClick();
        // Two seconds let the connect start before the test waits for the VPN to come up; five
        // more cover the ad.
        device.run(Duration.ofSeconds(2));
        device.await(() -> activity.isVpnConnected());
        device.run(Duration.ofSeconds(5));
        assertEquals(null, sheetWith(R.id.close_dialog));
        assertEquals("CONNECTED", ((TextView) activity.findViewById(R.id.TXT_title)).getText().toString());
    }

    @Test
    public void disconnectAdIsNotAskedForWhenItsFlagIsOff() throws Exception {
        device = new Device();
        // The dc placement is filled, but its show flag is off.
        ads().put("ShowIn_DisConnecting_AdmobInterstitial", false).put("FairBidUnitId_dc", "placement-dc-filled");
        Interstitial.fill("placement-dc-filled");
        open();
        device.connect(activity);
        activity.findViewById(R.id.Connection_VPN_Manager).performClick();
        sheetWith(R.id.disconnect_alert).findViewById(R.id.bt_ok).performClick();
        device.run(Duration.ofSeconds(5));
        assertTrue(activity.isVpnConnected());
    }

    @Test
    public void adsConsentIsAskedOnce() throws Exception {
        open();
        // Removing the stored answer makes the next scheduling ask again.
        activity.prefs.editor.remove("ads_consent").apply();
        // One simulated second after scheduleAllAds(0) the consent question is showing.
        activity.scheduleAllAds(0);
        device.run(Duration.ofSeconds(1));
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the positive click posted before the stored answer
        // is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(activity.prefs.reader.getBoolean("ads_consent", false));
        activity.scheduleAllAds(0);
        device.run(Duration.ofSeconds(1));
        // A second scheduling with consent stored shows no new dialog, so the latest dialog is
        // still the first question.
        assertEquals(question, ShadowDialog.getLatestDialog());
    }

    @Test
    public void cancelledRequiredUpdateAsksAgain() throws Exception {
        open();
        // setUpdateAvailable(290) makes the fake store offer version code 290.
        FakeAppUpdateManager store = new FakeAppUpdateManager(activity);
        store.setUpdateAvailable(290);
        // appUpdateManager is private, so reflection replaces the manager the activity made with
        // the fake store.
        java.lang.reflect.Field manager = MainActivity.class.getDeclaredField("appUpdateManager");
        manager.setAccessible(true);
        manager.set(activity, store);
        // A failed update always asks again; 290 is ten above this build, so the update is required.
        activity.onActivityResult(124, android.app.Activity.RESULT_FIRST_USER, null);
        // One simulated second lets the update check finish and show the confirmation.
        device.run(Duration.ofSeconds(1));
        assertTrue(store.isConfirmationDialogVisible());
        // The user rejects and the activity is told the flow was cancelled; because the update is
        // required, it asks again.
        store.userRejectsUpdate();
        activity.onActivityResult(124, android.app.Activity.RESULT_CANCELED, null);
        device.run(Duration.ofSeconds(1));
        assertTrue(store.isConfirmationDialogVisible());
    }

    @Test
    public void connectedToastShowsItsIconAndGoesOnTap() throws Exception {
        open();
        device.connect(activity);
        // xd_toast is a view inside the activity's own layout, not an Android Toast, so it is
        // found with findViewById.
        android.view.View toast = activity.findViewById(R.id.xd_toast);
        assertEquals(R.drawable.toast_success, shadowOf(((android.widget.ImageView) toast.findViewById(R.id.IMG_bg)).getDrawable()).getCreatedFromResId());
        toast.performClick();
        // A tap hides the view within 1100 simulated milliseconds.
        device.run(Duration.ofMillis(1100));
        assertEquals(android.view.View.GONE, toast.getVisibility());
    }
}
