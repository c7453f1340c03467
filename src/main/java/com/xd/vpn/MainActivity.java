/*
 * Runs the main screen of a VPN client. At startup it checks the device's country, then fetches
 * remote settings from a rotating list of encrypted endpoints while a splash screen plays. After
 * that, the connect button picks a random server from the stored list, optionally pings it, writes
 * the tunnel and proxy settings, and starts the tunnel service. The prefs store carries every
 * server-supplied value (ad unit ids, enabled protocols, timeouts) from the initialize response to
 * the later steps. FairBid interstitial and rewarded ads are woven through the flow: progress
 * dialogs park a runnable in pendingRunnable and pendingHandlers so that an ad appearing can
 * finish the wait early. The flags connectionState, lifecycleState, showingSplash and isActive are
 * checked by most callbacks to decide whether to go on, update the UI or tear the VPN down.
 */
package com.xd.vpn;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import com.fyber.fairbid.ads.FairBidListener;
import com.fyber.fairbid.ads.ImpressionData;
import com.fyber.fairbid.ads.Interstitial;
import com.fyber.fairbid.ads.Rewarded;
import com.fyber.fairbid.ads.interstitial.InterstitialListener;
import com.fyber.fairbid.ads.mediation.MediatedNetwork;
import com.fyber.fairbid.ads.rewarded.RewardedListener;
import com.fyber.inneractive.sdk.external.InneractiveAdManager;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.skydoves.progressview.ProgressView;
import com.squareup.picasso.Picasso;
import com.tencent.mmkv.MMKV;
import com.willy.ratingbar.ScaleRatingBar;

import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.j_2;
import de.blinkt.openvpn.core.k_2;

import j5.p_2;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import jd.VpnBaseActivity;

import net.spaider.vpn.R;

import okhttp3.OkHttpClient;

import openvpn.security.traffic.Secrets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import v2ray.ang.util.AngConfigManager;
import v2ray.ang.util.Utils;
import v2ray.ang.viewmodel.MainViewModel;

/**
 * Publishes its live instance through the static instance field, so service callbacks and helpers
 * reach the screen through getInstance() rather than a passed reference.
 */
public class MainActivity extends VpnBaseActivity {
	/**
	 * Assigned in onCreate; static helpers such as onConnectedUi and stopVpn go through it instead
	 * of this.
	 */
	private static MainActivity instance;
    /**
     * Encrypted endpoint entries. nextDomain reads domains while no VPN is up and vpnDomains
     * otherwise, walking each with its own wrap-around index.
     */
    private String[] domains, vpnDomains;
    BottomSheetDialog notificationDialog;
    private TextView statusText;
    private ImageView disconnectIcon, connectIcon, connectingIcon;
    private LinearLayout splashLayout, mainLayout;
    public AppPrefs prefs;
    private RadioGroup vpnTypeGroup;
    MainViewModel mainViewModel;
    RequestQueue requestQueue;
    private BottomSheetDialog connectionDialog;
    private BottomSheetDialog disconnectDialog;
    /**
     * When true, extra Toasts trace the ad and connection steps; nothing shown here sets it.
     */
    private boolean debugMode=false;
    private ProgressView splashProgress;
    private Typewriter typewriter;
    /**
     * Set when an interstitial is shown and cleared on hide or show failure. onPause and
     * onServersLoaded check it so that an ad taking the foreground is not treated as the user
     * leaving.
     */
    public boolean interstitialShowing=false;
    /**
     * True from onCreate/onResume until onDestroy. Every ad scheduling path and the VPN-connected
     * callback return early when it is false.
     */
    public boolean isActive=false;
    /**
     * Set just before a system permission or VPN consent screen opens. onPause then skips the
     * process exit and the disconnected notification, since that pause comes from the permission
     * screen.
     */
    private boolean  permissionRequested=false;
    
    /**
     * onResume increments resumeCount; when it reaches maxResumeCount (10), restartApp ends the
     * process.
     */
    private int resumeCount = 0;
    private int maxResumeCount = 10;
    /**
     * Set when initFairBid starts, before mediation reports back, and cleared only if mediation
     * fails to start. It stops a second initialization while the first is still pending.
     */
    private boolean fairBidReady=false;
    /**
     * Replaced in applyConfig by the chosen server's "ip". It is sent with err_ip reports and
     * saved as real_ip when the connection checker opens.
     */
    private String serverIp="203.0.113.10";
    /**
     * Holds "connecting", "connected" or "disconnected" once one of the set...State methods runs.
     * The same string is passed to prefs.translate for the status label.
     */
    public String connectionState="disconnect";
    
    /**
     * Set by onProgressTimeout when the disconnect timer fires while the screen is paused;
     * onResume then performs the stop.
     */
    private boolean pendingDisconnect = false;
    /**
     * Either "resume" or "pause". Each ping result handler aborts the connection attempt instead
     * of applying a config when it is not "resume".
     */
    public String lifecycleState="resume";
    /**
     * One full turn about the view's center. onCreate sets a 1 s duration and infinite repeat
     * before the connecting icon uses it.
     */
    private RotateAnimation iconRotation = new RotateAnimation( 0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
    /**
     * The runnable that ends the current progress wait. The interstitial listener fires it early,
     * through scheduleResumeAfterAd, when it, pendingHandlers and pendingAdKey are all set.
     */
    private Runnable pendingRunnable = null;
    private String pendingAdKey = null;
    /**
     * Handlers the pending runnable was posted on. resumePendingCallbacks clears each one before
     * reposting the runnable with no delay.
     */
    private List<Handler> pendingHandlers = new ArrayList<>();
    /**
     * One of "xd_sh", "xd_tunnel", "xd_ray" or "openvpn". It mirrors the VpnType preference and
     * picks the branch in startVpnService and loadConfig.
     */
    private String vpnType="xd_sh";
	/**
	 * Multi-process MMKV store with id "SETTING". applyConfig empties it and refills it from the
	 * server's ray_config_options on every connect.
	 */
	private MMKV settingsStore =MMKV.mmkvWithID("SETTING",MMKV.MULTI_PROCESS_MODE);
	private AppUpdateManager appUpdateManager;
    /**
     * Static. The first tick of startConnectionTimeoutCheck sets it while connecting;
     * onVpnConnected, startVpnService and both timeout paths reset it to null.
     */
    public static Date connectingSince; 
	/**
	 * Set by startUpdateFlow when the store version is at least 10 codes ahead of appVersion. A
	 * cancelled flexible update then starts the update check again.
	 */
	private boolean updateRequired = false;
    LinearLayout toastLayout;
    /**
     * Limit and count of failed server draws in loadConfig. updateFindingServer shows them as "(
     * count+1 / 10 )".
     */
    private int maxPingRetries = 10;
    private int pingRetryCount = 0; // شمارنده
    BottomSheetDialog rewardDialog;
        Button rewardButton, rewardCloseButton;
        TextView rewardTitle;
        ImageView rewardStatusIcon;
    
    /**
     * Tick interval of startProgressBar. A 60000 ms wait therefore takes 120 ticks to reach 100%.
     */
    private final int progressStepMs = 500;
    /**
     * Arms the double-back-to-exit gesture; onBackPressed clears it again after 2 s.
     */
    boolean backPressed = false;
        /**
         * Holds the reward-loading timeout, so the rewarded listener can cancel it once the ad
         * becomes available or unavailable.
         */
        Handler rewardHandler = new Handler();
	/**
	 * Both are assigned fixed values in onCreate. appVersion is sent as "version" with every
	 * server request and compared against store update codes.
	 */
	public static int appVersion;
	public static String appPackage;
	/**
	 * True while a VPN connection started during the splash is running. The ad hide listener, the
	 * 2 minute check and onServersLoaded stop that VPN and clear the flag.
	 */
	public boolean showingSplash=false;
	/**
	 * splashHandler drives the typewriter messages and progressHandler holds the final splash
	 * step. requestInitialization clears both on every attempt, so a retry does not leave an
	 * earlier attempt's steps running.
	 */
	Handler splashHandler =new Handler();
	Handler progressHandler =new Handler();
    /**
     * Wrap-around positions in domains and vpnDomains; the timeout and connection-failure paths
     * reset ipIndex to 0 before reporting.
     */
    private int ipIndex = 0;
    private int vpnIpIndex = 0;
	/**
	 * Shared across both arrays. Once six calls have been made, nextDomain returns null, and
	 * requestInitialization stops retrying on a null URL.
	 */
	private int maxDomainAttempts = 6; // تعداد کل تلاش‌ها
private int domainAttempts = 0;
	    /**
	     * Shared by every progress bar. Starting a new bar resets progressElapsed and sets
	     * progressActive, and clearing progressActive makes the next tick of a running bar jump to
	     * 100%.
	     */
	    int progressElapsed = 0;
	final Handler uiHandler = new Handler(); 
	boolean progressActive = false;
	
    /**
     * Clears progressActive so the splash bar's next tick shows 100%, then hands over to
     * onServersLoaded one second later. The flag is passed through unchanged.
     */
    private void scheduleDelayedLoad(boolean isVpnConnected) {
    progressActive = false;
    new Handler().postDelayed(() -> {
         onServersLoaded(isVpnConnected);
    }, 1000);
}
/**
 * Turns the disconnect dialog into a timed progress view, starts the Full_Dc ad and posts
 * onProgressTimeout after time_wait_progress_new. Does nothing when no VPN is connected.
 */
private void onDisconnectConfirm(View view) {
    if (!isVpnConnected()) {
        return;
    }

    String adKey = "Full_Dc";
    showAdAsync(adKey);

    Handler handler = new Handler();
    Runnable connectionCheckRunnable = () -> onProgressTimeout();

    // زمان انتظار
    int waitTime = prefs.reader.getInt("time_wait_progress_new", 60 * 1000);
    // onProgressTimeout does the actual stop. With the default 60000 ms the VPN stays up for a
    // minute unless an interstitial resumes the wait early.
    handler.postDelayed(connectionCheckRunnable, waitTime);

    // تنظیم progress steps
    int step = waitTime / 6;
    // Spreads six ad attempts evenly over the wait. With 60000 ms the step is 10000, so attempts
    // land at 10 s, 20 s … 60 s.
    if (prefs.reader.getBoolean("loop_check_show", true)) {
        for (int i = 0; i < 6; i++) {
            scheduleAllAds(step * (i + 1));
        }
    }

    // ذخیره وضعیت برای بازیابی
    pendingRunnable = connectionCheckRunnable;
    // Parking the handler and key lets the interstitial listener run onProgressTimeout early via
    // scheduleResumeAfterAd, instead of waiting out the full delay.
    pendingHandlers.add(handler);
    pendingAdKey = adKey;

    // تنظیم UI برای progress bar
    disconnectDialog.setCancelable(false);
    disconnectDialog.findViewById(R.id.bt_ok).setVisibility(View.GONE);
    disconnectDialog.findViewById(R.id.bt_no).setVisibility(View.GONE);
    ((TextView) disconnectDialog.findViewById(R.id.del_title_txt))
            .setText(prefs.translate("Disconnecting"));
    disconnectDialog.findViewById(R.id.custom_progressbar).setVisibility(View.VISIBLE);

    // The bar gets the same duration as the timeout above, so it reaches 100% about when
    // onProgressTimeout fires.
    startProgressBar(prefs.reader.getInt("time_wait_progress_new", 60 * 1000), disconnectDialog.findViewById(R.id.custom_progressbar), disconnectDialog, true);
    disconnectDialog.findViewById(R.id.disconnect_alert).setVisibility(View.GONE);
}private void onNotificationClick(BottomSheetDialog dialog, View v){
    dialog.dismiss();
        showMessageDialog(prefs.reader.getString("notification", "please try again later"));
        }

private void onDisconnectCancel(View v){
    disconnectDialog.dismiss();
        }

	private void onShareClick(BottomSheetDialog dialog, View v){
    dialog.dismiss();
        showShareDialog();
        }

/**
 * Builds a fresh dialog each time but keeps it in the disconnectDialog field, which
 * onDisconnectConfirm, onProgressTimeout and onResume later read and dismiss.
 */
private void showDisconnectDialog() {
    disconnectDialog = new BottomSheetDialog(this, R.style.SheetDialog);
    disconnectDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);  
    disconnectDialog.setContentView(R.layout.dialog_disconnec_ask);
    disconnectDialog.setCancelable(true);

    // Width and height are copied into new params and applied only after show(), on the window
    // that is then on screen.
    WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
    layoutParams.copyFrom(disconnectDialog.getWindow().getAttributes());  
    layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT; 
    layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

    disconnectDialog.findViewById(R.id.close_dialog).setOnClickListener(v-> onCloseDisconnectClick(v));
    disconnectDialog.findViewById(R.id.bt_ok).setOnClickListener(v-> onDisconnectConfirm(v));
    disconnectDialog.findViewById(R.id.bt_no).setOnClickListener(v-> onDisconnectCancel(v));

    prefs.applyFont(disconnectDialog.findViewById(R.id.parent));
    disconnectDialog.show();

    disconnectDialog.getWindow().setAttributes(layoutParams);
}
	/**
	 * Opens the server-supplied privacy_url, falling back to a fixed page when initialize has not
	 * stored one.
	 */
	private void onPrivacyClick(BottomSheetDialog dialog, View v){
    dialog.dismiss();
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(prefs.reader.getString("privacy_url", "https://google.com"))));
}

	private void onApkShareClick(BottomSheetDialog dialog, View v){
    dialog.dismiss();
    shareApk();
}

	/**
	 * A rating above 4.0 stores rate=true and opens the store listing; the stored flag keeps the
	 * rate dialog from being offered again after later connections. A rating of 0 means no star
	 * was picked, so the dialog stays open with a hint. Any other rating thanks the user and
	 * closes it.
	 */
	private void onRateSubmit( ScaleRatingBar ratingBar, BottomSheetDialog dialog, View v){
    if (ratingBar.getRating() > 4.0) {
            prefs.editor.putBoolean("rate", true).apply();
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
    } else if (ratingBar.getRating() == 0.0) {
        Toast.makeText(this, "Choose Rate On Stars Between 1 to 5", Toast.LENGTH_SHORT).show();
    } else {
        Toast.makeText(this, "Thanks :(", Toast.LENGTH_SHORT).show();
        dialog.dismiss();
    }
}
/**
 * Shares plain text built as content, a line "===", then the url. For example, content "Fast VPN"
 * and url "x" give "Fast VPN\n===\nx".
 */
private void onShareTextClick(BottomSheetDialog dialog, View v) {
    dialog.dismiss();
    Intent intent = new Intent(Intent.ACTION_SEND);
    String content = prefs.reader.getString("share_content", "");
    String url = prefs.reader.getString("share_url", "");
    String text = content + "\n===\n" + url;
    intent.setType("text/plain");
    intent.putExtra(Intent.EXTRA_SUBJECT, getString(io.presage.R.string.app_name));
    intent.putExtra(Intent.EXTRA_TEXT, text);
    startActivity(Intent.createChooser(intent, getString(io.presage.R.string.app_name)));
}
/**
 * Tries to open the given URL and, when no activity can handle it, falls back to this app's store
 * listing.
 */
private void openUrlOrStore(String url, View v) {
    String packageName = getPackageName();
    try {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    } catch (ActivityNotFoundException unused) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
    }
}

	/**
	 * Same text layout as onShareTextClick, but the link is always the store listing for this
	 * package rather than share_url.
	 */
	private void onPlayStoreShareClick(BottomSheetDialog dialog, View v){
    dialog.dismiss();
    Intent intent = new Intent(Intent.ACTION_SEND);
    String content = prefs.reader.getString("share_content", "");
    String url = "https://play.google.com/store/apps/details?id=" + getPackageName();
    String text = content + "\n===\n" + url;
    intent.setType("text/plain");
    intent.putExtra(Intent.EXTRA_SUBJECT, getString(io.presage.R.string.app_name));
    intent.putExtra(Intent.EXTRA_TEXT, text);
    startActivity(Intent.createChooser(intent, getString(io.presage.R.string.app_name)));
}
/**
 * cancelable is false for forced updates, so only the update button, which opens updateUrl, leads
 * anywhere.
 */
private void showUpdateDialog(boolean cancelable, String updateUrl) {
    BottomSheetDialog updateDialog = new BottomSheetDialog(this, R.style.SheetDialog);
    updateDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    updateDialog.setContentView(R.layout.update_dialog_mini);
    updateDialog.setCancelable(cancelable);

    WindowManager.LayoutParams params = new WindowManager.LayoutParams();
    params.copyFrom(updateDialog.getWindow().getAttributes());
    params.width = WindowManager.LayoutParams.MATCH_PARENT;
    params.height = WindowManager.LayoutParams.WRAP_CONTENT;

    updateDialog.findViewById(R.id.BTN_update)
                .setOnClickListener(v -> openUrlOrStore(updateUrl, v));

    prefs.applyFont(updateDialog.findViewById(R.id.parent));
    updateDialog.show();
    updateDialog.getWindow().setAttributes(params);
}
    /**
     * Starts a flexible update when one is available and allowed. It also resumes an update the
     * developer started that is still in progress.
     */
    private void handleUpdateInfo(AppUpdateInfo updateInfo) {
    if (updateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
      && updateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
        startUpdateFlow(updateInfo);
    } else if (updateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
        startUpdateFlow(updateInfo);
    }
}

    /**
     * Full alpha is also the signal onConnectButtonClick uses to accept taps, so both alpha and
     * enabled are restored together.
     */
    private void enableConnectButton() {
        findViewById(R.id.Connection_VPN_Manager).setAlpha(1);
        findViewById(R.id.Connection_VPN_Manager).setEnabled(true);
    }

    /**
     * Asks the store update service for update info asynchronously; handleUpdateInfo or
     * logUpdateFailure receives the outcome.
     */
    private void checkAppUpdate() {
    appUpdateManager.getAppUpdateInfo()
        .addOnSuccessListener(this::handleUpdateInfo)
        .addOnFailureListener(e -> logUpdateFailure(e));
}

    private static void logUpdateFailure(Exception e) {
        Log.e("===========>",e.toString());
        }

    /**
     * Skipped during the splash; a 50 ms pulse, using the VibrationEffect API from Android 8.0
     * onward.
     */
    private void vibrate() {
        if(showingSplash){
            return;
        }
        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            v.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE));
        else
            //deprecated in API 26
            v.vibrate(50);

    }
    /**
     * Waits 2 s after an interstitial appears, then fires the parked progress callback.
     */
    private void scheduleResumeAfterAd(){
    new Handler().postDelayed(this::resumePendingCallbacks, 2000);
        }
    /**
     * Each handler first loses all its queued callbacks, including the original long delay, and
     * then receives the pending runnable with no delay. The parked triple is cleared afterwards so
     * a later ad cannot fire it a second time.
     */
    private void resumePendingCallbacks() {
for (int i=0;i<pendingHandlers.size();i++){
            pendingHandlers.get(i).removeCallbacksAndMessages(null);
            pendingHandlers.get(i).postDelayed(pendingRunnable, 0);
        }
        pendingRunnable = null;
            pendingHandlers = new ArrayList<>();
    pendingAdKey = null;
        }

/**
 * Nudges the toast up by 100 px over 300 ms, slides it down to 500 px over 200 ms, and hides it
 * when the second animation ends.
 */
private void hideToast() {
	   toastLayout.animate().translationY(-100f).setDuration(300).setListener(new AnimatorListenerAdapter() {
		            @Override
		            public void onAnimationEnd(Animator animation) {
		                // انیمیشن پایین
		                toastLayout.animate().translationY(500f).setDuration(200).setListener(new AnimatorListenerAdapter() {
		                    @Override
		                    public void onAnimationEnd(Animator animation) {
		                        toastLayout.setVisibility(View.GONE);
		                    }
		                });
		            }
		        });
    }
        /**
         * Request code 71 marks the ray types and 70 the others; onActivityResult uses it to pick
         * the start path. When prepare returns null, consent already exists, so onActivityResult
         * is called directly with RESULT_OK.
         */
        private void requestVpnPermission(String type) {
		    int requestCode;
		    if (type.equals("rayvpn") || type.equals("ray_vpn")) {
		        requestCode = 71; 
		    } else {
		        requestCode = 70; 
		    }

		    Intent intent = VpnService.prepare(this);
		    if (intent != null) {
		        permissionRequested = true;
		        // Publishes a waiting-for-user-input state through k_2.H before the consent screen
		        // opens.
		        k_2.H(
		                "USER_VPN_PERMISSION",
		                "",
		                R.string.state_user_vpn_permission,
		                k_2.c_2.LEVEL_WAITING_FOR_USER_INPUT
		        );
		        
		        try {
		            // If no activity can show the consent screen, k_2.n reports the no-VPN-support
		            // message instead.
		            startActivityForResult(intent, requestCode);
		        } catch (ActivityNotFoundException ane) {
		            k_2.n(
		                    R.string.no_vpn_support_image
		            );
		        }
		    } else {
		        onActivityResult(requestCode, Activity.RESULT_OK, null);
		    }
}
        /**
         * Opens the URL with no fallback; an unhandled URL throws from startActivity.
         */
        private void openUrl(String url, View v ) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
	
	
/**
 * Polls every 2.5 s while the state is "connecting". The first tick only records the start, and
 * later ticks measure from it, so the 20 s limit trips about 22.5 to 25 s after the first poll.
 * The chain ends once the state changes, for example after setDisconnectedState.
 */
private void startConnectionTimeoutCheck() {
    new Handler().postDelayed(new Runnable() {
        @Override
        public void run() {
            // ابتدا وضعیت connection state چک بشه
            if (connectionState.equals("connecting")) {
                if (connectingSince == null) {
                    connectingSince = new Date();
                    
                } else {
                    int elapsed = secondsSince(connectingSince, new Date());
                    // Tears down both tunnel paths, shows an error toast, and resets the start
                    // time and the endpoint rotation before reporting.
                    if (elapsed >= 20) {
                        stopVpn();
                        try {XD_TUNNEL.getInstance().stopTunnel(); } catch (Exception e) {}
                        setDisconnectedState();
                        
                        showToast("warning", 5000, 
                            prefs.translate("ERROR"), 
                            prefs.translate("Try Again Click Connect")
                        );
                        
                        connectingSince = null ; // reset
                        ipIndex=0;
                        try{
                            // Fire-and-forget err_ip report of the failed server IP. Both
                            // callbacks are empty and any exception is swallowed, so the report
                            // cannot affect the UI.
                            e5.a_2.b(nextDomain())
                            .s("auth",buildSignature())
                            .s("command","err_ip")
                            .s("package",getPackageName())
                            .s("version",String.valueOf(appVersion))
                            .s("username",getAndroidId())
                            .s("ip",serverIp)
                            .u(g5.e_2.LOW)
                            .t()
                            .p(new p_2() {
    public void a(i5.a_2 anError) {} // Error
    public void b(String response) {} // Success
});
                        }catch (Exception e) {}
                    }
                }
                // ادامه چک کردن
                startConnectionTimeoutCheck();
            }
        }
    }, 2500);
}
/**
 * In "web" mode any successful response counts as allowed; the body is only logged.
 */
private static void onWebCountrySuccess(CountryCallback callback, String response) {
    Log.e("====>", response);
    callback.onResult(true);
}


/**
 * Lets the layout draw behind a transparent status bar. The color set first is overwritten by the
 * transparent one at the end.
 */
private void applyStatusBarStyle() {
        hideSystemUi();
        getWindow().setStatusBarColor(
            ContextCompat.getColor(this, R.color.colorPrimaryDark)
        );
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        getWindow().setStatusBarColor(Color.TRANSPARENT);
}
    /**
     * After 2 minutes, stops a VPN that is still running for the splash, in case no ad hide
     * callback arrived.
     */
    private void scheduleOpenAdCheck() {
    new Handler().postDelayed(new Runnable() {
        @Override
        public void run() {
            if (showingSplash) {
                showingSplash = false;
                stopVpn();
            }
        }
    }, 120000);
}
/**
 * A failed country request counts as not allowed.
 */
private static void onWebCountryError(CountryCallback callback, VolleyError error) {
    error.printStackTrace();
    callback.onResult(false);
}

/**
 * Shows either the custom ad card, with a Picasso-loaded image and a click-through link, or the
 * regular native ad container, never both.
 */
private void showNativeAd(boolean isCustom, String customUrl, String customImageUrl, String admobUnitId) {
    CardView customNativeAd = findViewById(R.id.custom_native_ads);

    if (isCustom) {
        customNativeAd.setVisibility(View.VISIBLE);
        findViewById(R.id.LinearNativeAd).setVisibility(View.GONE);

        customNativeAd.setOnClickListener(v -> 
            openUrl(customUrl, v)
        );

        ImageView imgView = findViewById(R.id.custom_native_ads_image);
        Picasso.get().load(customImageUrl).into(imgView);

    } else {
        customNativeAd.setVisibility(View.GONE);
        findViewById(R.id.LinearNativeAd).setVisibility(View.VISIBLE);
    }
}
/**
 * Returns not allowed only for the exact bodies "IR" or "ir"; every other body counts as allowed.
 */
private static void onCountryCodeSuccess(CountryCallback callback, String response) {
    callback.onResult(!response.equals("IR") && !response.equals("ir"));
}
/**
 * Starts the hide animation and, as a backstop, forces the toast to GONE after one second.
 */
private void dismissXdToast() {
    toastLayout.setEnabled(false);
    hideToast();
    new Handler().postDelayed(new Runnable() {
        @Override
        public void run() {
            toastLayout.setVisibility(View.GONE);
        }
    }, 1000);
}
/**
 * A failed country-code request counts as not allowed.
 */
private static void onCountryCodeError(CountryCallback callback, VolleyError error) {
    error.printStackTrace();
    callback.onResult(false);
}
/**
 * Kept separate from applyStatusBarStyle; it currently only applies that style.
 */
private void setupWindow() {
applyStatusBarStyle();
}
/**
 * On Android 13 and later, and with fewer than two recorded denials, asks for the notification
 * permission with request code 112. Otherwise it opens the app's notification settings page.
 * permissionRequested is set first so the resulting pause does not end the process.
 */
private void onNotificationPermissionClick(View view) {
    notificationDialog.dismiss();
    try {
            permissionRequested=true;
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2 && prefs.reader.getInt("deny_POST_NOTIFICATIONS", 0) < 2) {
                ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 112);
                return;
            }
            startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName()));
        } catch (Exception unused) {
        }
}
/**
 * The connected icon is shown and the spinning connecting icon is stopped and hidden.
 */
private void showConnectedState() {
    disconnectIcon.setVisibility(View.INVISIBLE);
    connectIcon.setVisibility(View.VISIBLE);
    iconRotation.cancel();
    connectingIcon.setVisibility(View.INVISIBLE);
    statusText.setText(prefs.translate(connectionState));
}
/**
 * Shared progress driver. Every 500 ms it adds to progressElapsed and shows elapsed*100/duration.
 * With 60000 ms, the first tick gives 500*100/60000 = 0, and the run stops at 59400 ms showing
 * %99. Ticks also stop when the dialog is gone or the view is hidden. If progressActive has been
 * cleared, the next tick jumps straight to %100.
 */
private void startProgressBar(int durationMs, ProgressView progressView, BottomSheetDialog dialog, boolean checkDialog) {
    progressElapsed = 0;
    progressActive = true;

    try {
        // Resets the visible bar before the first tick; a failure here is ignored so the ticking
        // still starts.
        progressView.setProgress(0);
        progressView.setLabelText("%0");
        progressView.setVisibility(View.VISIBLE);
    } catch (Exception ignored) {}

    Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // checkDialog lets the splash bar, which has no dialog, run without the dialog checks.
            if ((checkDialog && dialog == null) || progressView == null || progressView.getVisibility() == View.GONE || (checkDialog && !dialog.isShowing())) {
                return;
            }

            if (!progressActive) {
                progressView.setLabelText("%100");
                progressView.setProgress(100);
                return;
            }

            progressElapsed += progressStepMs;

            int percent = (progressElapsed * 100) / durationMs;

            progressView.setLabelText("%" + percent);
            progressView.setProgress(percent);

            if (progressElapsed > durationMs) {
                return;
            }
            if (progressView.getProgress() >= 99) {
                return;
            }

            uiHandler.postDelayed(this, progressStepMs);
        }
    };

    uiHandler.post(progressRunnable);
}
/**
 * Each enabled protocol starts XD_TUNNEL with "type" and "which_vpn" extras; xd_ray runs as type
 * xd_tunnel with which_vpn "rayvpn". A disabled protocol or an unknown type goes through the
 * system VPN consent path, request code 70 or 71. The timeout poll starts fresh in every case.
 */
private void startVpnService() {
    Intent chooserIntent = new Intent(MainActivity.this, XD_TUNNEL.class);
    chooserIntent.putExtra("action", "start");

    if(vpnType.equals("xd_sh")){
        if(prefs.reader.getBoolean("global_enable_xd_sh", true)){
            chooserIntent.putExtra("type", "xd_sh");
            chooserIntent.putExtra("which_vpn", "openvpn");
            startService(chooserIntent);
        }else{
            requestVpnPermissionAsync("openvpn");
        }
    }else if(vpnType.equals("xd_tunnel")){
        if(prefs.reader.getBoolean("global_enable_xd_tunnel", true)){
            chooserIntent.putExtra("type", "xd_tunnel");
            chooserIntent.putExtra("which_vpn", "openvpn");
            startService(chooserIntent);
        }else{
            requestVpnPermissionAsync("openvpn");
        }
    }else if(vpnType.equals("xd_ray")){
        if(prefs.reader.getBoolean("global_enable_xd_ray", true)){
            chooserIntent.putExtra("type", "xd_tunnel");
            chooserIntent.putExtra("which_vpn", "rayvpn");
            startService(chooserIntent);
        }else{
            requestVpnPermissionAsync("rayvpn");
        }
    }else {
        requestVpnPermissionAsync("openvpn");
    }
    connectingSince = null;
    startConnectionTimeoutCheck();
}

/**
 * May return null before onCreate has run.
 */
public static MainActivity getInstance(){
        return instance;
        }
/**
 * The disconnect icon stays visible under the spinning connecting icon.
 */
private void showConnectingState() {
    disconnectIcon.setVisibility(View.VISIBLE);
    connectIcon.setVisibility(View.INVISIBLE);
    connectingIcon.setVisibility(View.VISIBLE);
    connectingIcon.startAnimation(iconRotation);
    statusText.setText(prefs.translate(connectionState));
}
/**
 * Shown until accepted once. Both the close icon and the submit button store accept_rules, so
 * closing the dialog also counts as accepting.
 */
private void showRulesDialog() {
    if (prefs.reader.getBoolean("accept_rules", false))
        return;

    BottomSheetDialog rulesDialog = new BottomSheetDialog(this, R.style.SheetDialog);
    rulesDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    rulesDialog.setContentView(R.layout.dialog_rules);
    rulesDialog.setCancelable(true);

    ImageView closeButton = rulesDialog.findViewById(R.id.close_dialog);
    closeButton.setOnClickListener(v -> onRulesAccept(rulesDialog, v));

    Button acceptButton = rulesDialog.findViewById(R.id.BTN_submit);
    acceptButton.setOnClickListener(v -> onRulesSubmit(rulesDialog, v));

    TextView rulesText = rulesDialog.findViewById(R.id.accept_rules);
    try {
        rulesText.setMovementMethod(LinkMovementMethod.getInstance());
    } catch (Exception ignored) {}

    // Opens the sheet fully expanded so the whole rules text is visible without dragging.
    BottomSheetBehavior<FrameLayout> bottomSheetBehavior = BottomSheetBehavior.from(
        (FrameLayout) rulesDialog.findViewById(R.id.design_bottom_sheet)
    );
    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);

    rulesDialog.show();
}
/**
 * Same icon set as the connecting state, but without the spinner.
 */
private void showDisconnectedState() {
    
    disconnectIcon.setVisibility(View.VISIBLE);
    connectIcon.setVisibility(View.INVISIBLE);
    iconRotation.cancel();
    connectingIcon.setVisibility(View.INVISIBLE);
    statusText.setText(prefs.translate(connectionState));
}
/**
 * Despite its name, this makes the system bars visible and clears the fullscreen window flag.
 */
private void hideSystemUi() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
/**
 * Lets the dialog-dismiss listener and other callers open the reward dialog on the UI thread.
 */
private void showRewardOnUi() {
    runOnUiThread(() -> showRewardDialog());
}
/**
 * Runs 2 s after the first back press, closing the double-press window.
 */
private void resetBackPressed() {
    backPressed = false;
}

	 /**
	  * Reads the manifest meta-data entry for the ads application id and writes the stored
	  * AppUnitId into the returned bundle, logging the value before and after. A missing meta-data
	  * bundle raises the NullPointerException caught below.
	  */
	 private void replaceAdMetaData() {
    try {
        // پیدا کردن اطلاعات برنامه برای برنامه فعلی
        ApplicationInfo app = getPackageManager().getApplicationInfo(
                getPackageName(),
                PackageManager.GET_META_DATA
        );

        // پیدا کردن meta-data
        Bundle bundles = app.metaData;
        Log.e("****>", "Name Found: " + bundles.getString("com.google.android.gms.ads.APPLICATION_ID"));
        
        // تغییر meta-data
        app.metaData.putString("com.google.android.gms.ads.APPLICATION_ID", prefs.reader.getString("AppUnitId", "null"));
        Log.e("****>", "ReNamed Found: " + bundles.getString("com.google.android.gms.ads.APPLICATION_ID"));

    } catch (PackageManager.NameNotFoundException e) {
        Log.e("****>", "Failed to load meta-data, NameNotFound: " + e.getMessage());
    } catch (NullPointerException e) {
        Log.e("****>", "Failed to load meta-data, NullPointer: " + e.getMessage());
    }
}
/**
 * Returns without calling the callback when FairBidUnitId has not been fetched, so callers waiting
 * on it never proceed. The success or failure of mediation is reported through the listener.
 * Afterwards it turns off automatic requests for the three interstitial placements and the
 * rewarded one, so ads load only when requestInterstitialAd or Rewarded.request ask.
 */
private void initFairBid(InitCallback callback) {
    if(prefs.reader.getString("FairBidUnitId","empty").equals("empty"))
        return;
        if(debugMode){
            Toast.makeText(getApplicationContext(), "+++> FairBid initialize ...", Toast.LENGTH_SHORT).show();
        }
    // Set before mediation reports back, so concurrent callers do not start a second
    // initialization.
    fairBidReady=true;
    
    replaceAdMetaData();
    
    com.fyber.a_2.b(prefs.reader.getString("FairBidUnitId","empty"))
    .d()
    .k(new FairBidListener() {
    @Override
    public void onNetworkStarted(@NonNull MediatedNetwork mediatedNetwork) {
         
    }

    @Override
    public void onNetworkFailedToStart(@NonNull MediatedNetwork mediatedNetwork, @NonNull String errorMessage) {
         
    }

    @Override
    public void mediationStarted() {
        if(debugMode){
            Toast.makeText(getApplicationContext(), "+++> FairBid InitialiZED", Toast.LENGTH_SHORT).show();
        }
        callback.onResult(true);
    }

    @Override
    public void mediationFailedToStart(@NonNull String errorMessage, int code) {
        // Clearing the flag allows a later caller, such as the initialize response handler, to try
        // again.
        fairBidReady = false;
        callback.onResult(false);
    }
}).j(this);

    InneractiveAdManager.setLogLevel(Log.VERBOSE);
InneractiveAdManager.setGdprConsent(true);
InneractiveAdManager.currentAudienceIsAChild();

try {
    // Unit ids come from getAdUnitId, so before initialize has stored them they are "null"; any
    // exception here is ignored.
    Interstitial.disableAutoRequesting(getAdUnitId("Full_Ac"));
    Interstitial.disableAutoRequesting(getAdUnitId("Full_Bc"));
    Interstitial.disableAutoRequesting(getAdUnitId("Full_Dc"));
    
    Rewarded.disableAutoRequesting( prefs.reader.getString("FairBidUnitId_reward","null"));
} catch (Exception ignored) {
}   

}

/**
 * Server tunnel data is keyed by protocol. xd_ray shares the xd_tunnel entry, so it reads that
 * key.
 */
private String getVpnTypeName(){
        return vpnType.equals("xd_ray")?"xd_tunnel":vpnType;
        }
/**
 * A VPN started only for the splash shows the Full_Bc ad and arms the 2 minute stop. A
 * user-started connection opens the connection checker instead. Either way the button is
 * re-enabled and the state becomes connected.
 */
private void onConnectedUi() {
    vibrateOnUi();

    if (showingSplash) {
        showAdAsync("Full_Bc");
        scheduleOpenAdCheck();
    } else {
        getInstance().startConnectionCheck();
    }

    findViewById(R.id.Connection_VPN_Manager).setEnabled(true);
    findViewById(R.id.Connection_VPN_Manager).setAlpha(1f);

    getInstance().setConnectedState();
}

/**
 * Copies the installed APK into external cache under ExtractedApk/, named after the app label in
 * lowercase with spaces removed ("My App" becomes "myapp.apk"), and shares it through the
 * package's ".provider" FileProvider. It returns silently when the folder or file cannot be
 * created.
 */
private void shareApk() {
    // Determine installed APK
    ApplicationInfo api = getApplicationContext().getApplicationInfo();
    String apkPath = api.sourceDir;
    Intent intent = new Intent(Intent.ACTION_SEND);

    // Set type to download file
    intent.setType("*/*");

    // Set path
    File originalApk = new File(apkPath);

    try {
        // Make new directory in new location
        File tempFile = new File(getExternalCacheDir() + "/ExtractedApk");

        // If directory doesn't exists create new
        if (!tempFile.isDirectory())
            if (!tempFile.mkdirs())
                return;

        // Get application's name and convert to lowercase
        tempFile = new File(tempFile.getPath() + "/" + getString(api.labelRes).replace(" ","").toLowerCase() + ".apk");

        // If file doesn't exists create new
        if (!tempFile.exists()) {
            if (!tempFile.createNewFile()) {
                return;
            }
        }

        // Copy file to new location
        try (InputStream in = new FileInputStream(originalApk);
             OutputStream out = new FileOutputStream(tempFile)) {
            // Copies in 1 KiB chunks until read returns no more bytes; FileOutputStream truncates
            // a copy left from an earlier share.
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0)
                out.write(buf, 0, len);
        }

        // Open share dialog
        intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(MainActivity.this, getApplicationContext().getPackageName() + ".provider", tempFile));
        startActivity(Intent.createChooser(intent, "Share app via"));

    } catch (IOException e) {
        e.printStackTrace();
    }
}
/**
 * Passes the stored custom-ad settings to showNativeAd; any failure is swallowed so the main
 * screen still opens.
 */
private void showNativeAds(){
		try{
            showNativeAd(prefs.reader.getBoolean("show_custom_ads_native", false),
            prefs.reader.getString("CustomAds_native_url", ""),
            prefs.reader.getString("CustomAds_native_img", ""),
            prefs.reader.getString("NativeUnitId", "null"));
        }catch (Exception e){}
}
/**
 * Chooses the endpoint array by whether a VPN is up, either by state or by a VPN network. It
 * decrypts the current entry and advances that array's index with wrap-around, so four entries
 * give 0,1,2,3,0,1. Each call counts against the shared limit of six, after which it returns null.
 */
private String nextDomain() {

	if (!isVpnConnected() && !hasVpnNetwork()) {
		Log.e("#####->", "Used NORMAL DOMAIN");
		Log.e("--->","DOMAIN");
		if (domainAttempts >= maxDomainAttempts) {
			return null;
		}
		domainAttempts++;
		String res = hd.CryptoUtils.decrypt(
				prefs.crypto.get6bc7738a0c8132416105ddef25ae2a62(hd.CryptoUtils.decode("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0=")),
				domains[ipIndex],
				prefs.crypto.get16498eb79686a2dc2c552b15c2c1f7a0(hd.CryptoUtils.decode("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0=")));

		// Wraps to 0 after the last entry, so retries cycle the array instead of running past its
		// end.
		if (ipIndex < domains.length - 1) {
			ipIndex++;
		} else {
			ipIndex = 0;
		}
		return res;
	} else {
		Log.e("#####->", "Used VPN DOMAIN");
		Log.e("--->","DOMAIN VPN ENABLED");
		if (domainAttempts >= maxDomainAttempts) {
			return null;
		}
		domainAttempts++;
		String res = hd.CryptoUtils.decrypt(
				prefs.crypto.get6bc7738a0c8132416105ddef25ae2a62(hd.CryptoUtils.decode("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0=")),
				vpnDomains[vpnIpIndex],
				prefs.crypto.get16498eb79686a2dc2c552b15c2c1f7a0(hd.CryptoUtils.decode("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0=")));

		if (vpnIpIndex < vpnDomains.length - 1) {
			vpnIpIndex++;
		} else {
			vpnIpIndex = 0;
		}
		return res;
	}
}
/**
 * Restarts this screen by finishing it and launching a fresh instance, which repeats the network
 * check in onCreate.
 */
private void onRetryClick(BottomSheetDialog dialog, View v){
    dialog.dismiss();
		Intent restartIntent = new Intent(this, MainActivity.class);
		finish();
		startActivity(restartIntent);
        }

/**
 * Runs the text through prefs.translate, so both translation keys and literal server text can be
 * shown.
 */
private void showMessageDialog(String message) {
        BottomSheetDialog dialog = new BottomSheetDialog(this, R.style.SheetDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_text_mini);
        ((TextView) dialog.findViewById(R.id.TXT_content)).setText(prefs.translate(message));
        prefs.applyFont(dialog.findViewById(R.id.parent));
        dialog.show();
        }
	/**
	 * Hops to the UI thread, since callers include background and network callbacks.
	 */
	private void showAdAsync(String key) {
    runOnUiThread(() -> loadAndShowAd(key));
}
    /**
     * Finds the lang_list entry whose "symbol" matches the current language and returns its "img".
     * It returns "null" when there is no match or the stored list does not parse, for example when
     * it is still empty.
     */
    private String getLanguageImage(){
            try {
                JSONArray jArray = new JSONArray(prefs.reader.getString("lang_list", ""));
                for (int i = 0; i < jArray.length(); i++) {
                    JSONObject jobj = jArray.getJSONObject(i);
                    if (jobj.getString("symbol").equals(prefs.reader.getString("lang", "en"))) {
                        return jobj.getString("img");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return "null";
            }
/**
 * Any tap on the custom toast dismisses it early.
 */
private void onToastClick( View v){
    dismissXdToast();
}
/**
 * Runs one initialize attempt against baseUrl and, on failure, retries itself with the next
 * endpoint until nextDomain returns null. The boolean it receives is passed through to
 * onServersLoaded and the FairBid branch; from onCountryChecked it carries the country-check
 * result.
 */
private void requestInitialization(String baseUrl, boolean isVpnConnected) {
    if (baseUrl == null) {
        return;
    }
	// The splash wait in ms, default 15000. The two branches below lengthen it to
	// time_wait_progress_new when a VPN is being brought up.
	int timeout = prefs.reader.getInt("time_wait_splash_new", 15 * 1000);
    // With splash_vpn enabled and no VPN running, a connection is started during the splash and
    // marked showingSplash, so an ad hide or timeout can stop it again.
    if (!isVpnConnected() && !isVpnConnected && prefs.reader.getBoolean("splash_vpn", false)) {
        stopVpn();
        connectToServer();
        showingSplash = true;
        timeout = prefs.reader.getInt("time_wait_progress_new", 60 * 1000);
    }
    // A VPN network without a VPN state, on any open after the second, also gets the long wait.
    if(!isVpnConnected() && hasVpnNetwork() && prefs.reader.getInt("open_app", 0) > 1){
        timeout = prefs.reader.getInt("time_wait_progress_new", 60 * 1000);
    }
    // The bar always runs for time_wait_progress_new, even when the splash wait is shorter;
    // scheduleDelayedLoad later pushes it to 100%.
    startProgressBar(prefs.reader.getInt("time_wait_progress_new", 60 * 1000), splashProgress, null, false);
    // Clearing both handlers drops the previous attempt's messages and final step before this
    // attempt schedules its own.
    splashHandler.removeCallbacksAndMessages(null);
    progressHandler.removeCallbacksAndMessages(null);
    // Splits the wait into three message steps. With 15000 ms the step is 5000, so "Getting
    // Servers" shows at 1 s, "Initializing" at 6 s and "Success" at 11 s.
    int stepDelay = timeout / 3;
    splashHandler.postDelayed(()-> showGettingServers(stepDelay), 1 * 1000);
    try{
        // With an empty stored server list, two extra seconds are allowed; a list that does not
        // parse changes nothing.
        JSONArray jArray = new JSONArray(prefs.reader.getString("server_list", ""));
        if(jArray.length()<=0){
            timeout += 2000;
        }
    }catch (JSONException e){
        e.printStackTrace();
    }

    // This step ends the splash. Parking it as the pending runnable lets an interstitial appearing
    // during the splash end it early.
    Runnable finalRunnable = () -> scheduleDelayedLoad(isVpnConnected);
    progressHandler.postDelayed(finalRunnable, timeout);
    pendingRunnable = finalRunnable;          // ذخیره Runnable اصلی
    pendingHandlers.add(progressHandler);     // ذخیره Handler
    pendingAdKey = "Full_Bc";
	// Reports the active network as "type:extraInfo". It stays "null" when there is no active
	// network, since getActiveNetworkInfo then returns null and the exception is ignored.
	String network = "null";
	try {
		NetworkInfo activeNetworkInfo = ((ConnectivityManager) MainActivity.this.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		network = activeNetworkInfo.getType()+":";
		network += activeNetworkInfo.getExtraInfo();
        
	} catch (Exception ignored) {}
    // Sends the initialize command with the hourly signature, language, package, version, network
    // and Android id, at high priority.
    e5.a_2.b(baseUrl)
    .s("auth",buildSignature())
    .s("command","initialize")
    .s("lang",prefs.reader.getString("lang", "en"))
    .s("package",getPackageName())
    .s("version",String.valueOf(appVersion))
    .s("network",network)
    .s("username",getAndroidId())
            .u(g5.e_2.HIGH)
            .t()
            .p(new p_2() {
                // On a transport error the splash bar is hidden and the next endpoint is tried one
                // second later.
                @Override
                public void a(i5.a_2 anError) {
					splashProgress.setVisibility(View.GONE);
					new Handler().postDelayed(()-> onRequestError(anError, isVpnConnected),1*1000);
                }

				private void onRequestError(i5.a_2 anError, boolean isVpnConnected) {
					Log.e("#####->","Error AnError: "+ anError.d()+ " | "+anError.c());
					requestInitialization( nextDomain(), isVpnConnected);
				}

				@Override
				public void b(String response) {

                    // Any missing key or wrong type in the response throws. The catch below then
                    // retries with the next endpoint, while settings written before the failing
                    // key stay saved.
                    Log.e("====>", response);
					try {
						JSONObject j = new JSONObject(response);
						// Only result "success" is stored; any other result shows the server's
						// "body" text and retries.
						if (j.getString("result").equals("success")) {
							Log.e("#####->","SUCCESS INITIALIZE");
							// The whole server list is kept as JSON text; loadConfig and the
							// empty-list checks parse it again when needed.
							prefs.editor.putString("server_list",j.getJSONArray("server_list").toString()).apply();
							// Only the first admob_list entry supplies the ad unit ids and
							// open-app flags.
							JSONObject p = j.getJSONArray("admob_list").getJSONObject(0);
							prefs.editor.putString("AppUnitId", p.getString("AppUnitId")).apply();
							prefs.editor.putString("InterstitialUnitId", p.getString("InterstitialUnitId")).apply();
							prefs.editor.putString("NativeUnitId", p.getString("NativeUnitId")).apply();
							prefs.editor.putString("AppodealUnitId", p.getString("AppodealUnitId")).apply();
							prefs.editor.putString("FairBidUnitId", p.getString("FairBidUnitId")).apply();
							prefs.editor.putString("FairBidUnitId_bc", p.getString("FairBidUnitId_bc")).apply();
							prefs.editor.putString("FairBidUnitId_ac", p.getString("FairBidUnitId_ac")).apply();
							prefs.editor.putString("FairBidUnitId_dc", p.getString("FairBidUnitId_dc")).apply();
							prefs.editor.putString("FairBidUnitId_reward", p.getString("FairBidUnitId_reward")).apply();
							prefs.editor.putString("FairBidUnitId_banner", p.getString("FairBidUnitId_banner")).apply();

							// These three flags decide which protocol radio buttons
							// updateVpnTypeOptions shows and which start path startVpnService
							// takes.
							prefs.editor.putBoolean("global_enable_xd_tunnel", j.getBoolean("global_enable_xd_tunnel")).apply();
                            prefs.editor.putBoolean("global_enable_xd_sh", j.getBoolean("global_enable_xd_sh")).apply();
                            prefs.editor.putBoolean("global_enable_xd_ray", j.getBoolean("global_enable_xd_ray")).apply();



							// Connection-check and ping settings read later by
							// showConnectionChecker, loadConfig and pingHttp.
							prefs.editor.putBoolean("show_rate_dialog", j.getBoolean("show_rate_dialog")).apply();
							prefs.editor.putString("default_protocol", j.getString("default_protocol")).apply();
							prefs.editor.putString("country_check_url", j.getString("country_check_url")).apply();
							prefs.editor.putString("country_check_condition", j.getString("country_check_condition")).apply();
							prefs.editor.putBoolean("check_connection_after_connect", j.getBoolean("check_connection_after_connect")).apply();
							prefs.editor.putString("url_connection_after_connect", j.getString("url_connection_after_connect")).apply();
							prefs.editor.putString("ping_type", j.getString("ping_type")).apply();
							prefs.editor.putString("ping_pattern", j.getString("ping_pattern")).apply();
							prefs.editor.putInt("wait_ping", j.getInt("wait_ping")).apply();


							// The server's default protocol fills VpnType only while it is unset;
							// force_default_protocol overrides any choice unless it is the string
							// "null".
							if (prefs.reader.getString("VpnType", "").equals("")) {
								prefs.editor.putString("VpnType", j.getString("default_protocol")).apply();
							}

							if (!j.getString("force_default_protocol").equals("null")) {
								prefs.editor.putString("VpnType", j.getString("force_default_protocol")).apply();
							}



							// Syncs the radio group with the stored type; any value other than
							// xd_sh or xd_ray selects the tunnel button.
							if (prefs.reader.getString("VpnType", "xd_sh").equals("xd_sh"))
                            vpnTypeGroup.check(R.id.XD_SH_RadioBtn);
								else if (prefs.reader.getString("VpnType", "xd_sh").equals("xd_ray"))
                                vpnTypeGroup.check(R.id.XD_RAY_RadioBtn); 
								else vpnTypeGroup.check(R.id.XD_TUNNEL_RadioBtn);
								
								// Hides disabled protocols and may replace VpnType, so it has to
								// run after the enable flags above are stored.
								updateVpnTypeOptions();

							

							prefs.editor.putBoolean("mXDBlockIPV4", j.getBoolean("mXDBlockIPV4")).apply();
							prefs.editor.putBoolean("mXDBlockIPV6", j.getBoolean("mXDBlockIPV6")).apply();
							prefs.editor.putString("lang_content", j.getJSONObject("lang_content").toString()).apply();
							prefs.editor.putString("lang_list", String.valueOf(j.getJSONArray("lang_list"))).apply();
							prefs.editor.putBoolean("splash_vpn", j.getBoolean("splash_vpn")).apply();
							prefs.editor.putInt("wait_switch_ads", j.getInt("wait_switch_ads")).apply();
							// Loads the freshly stored translations; a parse failure keeps the old
							// ones.
							try {
								prefs.loadLanguage(new JSONObject(prefs.reader.getString("lang_content", "")));
							} catch (JSONException e2) {
								e2.printStackTrace();
							}
							// The language picker opens at most once per install, and only if the
							// server asks for it.
							if (!prefs.reader.getBoolean("Language_chosen", false)) {
								prefs.editor.putBoolean("Language_chosen", true).apply();
								if (j.getBoolean("ShowLangList_WhenOpenAppFirstTime")) prefs.showLanguageDialog();
							}

							prefs.editor.putBoolean("ShowIn_OpenApp_AdmobInterstitial", p.getBoolean("ShowIn_OpenApp_AdmobInterstitial")).apply();
							prefs.editor.putBoolean("ShowIn_OpenApp_AdmobInterstitial_VpnDisabled", p.getBoolean("ShowIn_OpenApp_AdmobInterstitial_VpnDisabled")).apply();
							prefs.editor.putBoolean("ShowIn_OpenApp_AdmobInterstitial_VpnEnabled", p.getBoolean("ShowIn_OpenApp_AdmobInterstitial_VpnEnabled")).apply();
							prefs.editor.putBoolean("ShowIn_OpenApp_AdmobNative_VpnDisabled", p.getBoolean("ShowIn_OpenApp_AdmobNative_VpnDisabled")).apply();
							prefs.editor.putBoolean("ShowIn_OpenApp_AdmobNative_VpnEnabled", p.getBoolean("ShowIn_OpenApp_AdmobNative_VpnEnabled")).apply();
							prefs.editor.putBoolean("ShowIn_ClickConnect_AdmobInterstitial", p.getBoolean("ShowIn_ClickConnect_AdmobInterstitial")).apply();
							prefs.editor.putBoolean("ShowIn_ClickDisConnect_AdmobInterstitial", p.getBoolean("ShowIn_ClickDisConnect_AdmobInterstitial")).apply();
							prefs.editor.putBoolean("ShowIn_Connecting_AdmobInterstitial", p.getBoolean("ShowIn_Connecting_AdmobInterstitial")).apply();
							prefs.editor.putBoolean("ShowIn_DisConnecting_AdmobInterstitial", p.getBoolean("ShowIn_DisConnecting_AdmobInterstitial")).apply();
							prefs.editor.putInt("time_wait_splash_new", j.getInt("time_wait_splash_new")).apply();
							prefs.editor.putInt("time_wait_progress_new", j.getInt("time_wait_progress_new")).apply();
							prefs.editor.putBoolean("loop_check_show", j.getBoolean("loop_check_show")).apply();
							prefs.editor.putBoolean("Enable_AdmobOpenApp", p.getBoolean("Enable_AdmobOpenApp")).apply();
							prefs.editor.putString("AppOpenUnitId", p.getString("AppOpenUnitId")).apply();
							prefs.editor.putBoolean("show_custom_ads", j.getBoolean("show_custom_ads")).apply();
							prefs.editor.putString("CustomAds_full_url", j.getString("CustomAds_full_url")).apply();
							prefs.editor.putString("CustomAds_full_img", j.getString("CustomAds_full_img")).apply();
							prefs.editor.putString("CustomAds_full_id", j.getString("CustomAds_full_id")).apply();
							prefs.editor.putString("notification", j.getString("notification")).apply();
							prefs.editor.putBoolean("ShowAds_WhenVpnDisabled", j.getBoolean("ShowAds_WhenVpnDisabled")).apply();
							// Called mid-way, so a failure on a later key still leaves the update
							// prompt shown.
							checkForUpdate(j.getInt("last_version") , j.getBoolean("update_force") , j.getString("update_url"));
							prefs.editor.putBoolean("show_custom_ads_native", j.getBoolean("show_custom_ads_native")).apply();
							prefs.editor.putString("CustomAds_native_img", j.getString("CustomAds_native_img")).apply();
							prefs.editor.putString("CustomAds_native_url", j.getString("CustomAds_native_url")).apply();

							prefs.editor.putString("share_content", j.getString("share_content")).apply();
							prefs.editor.putString("share_url", j.getString("share_url")).apply();
							prefs.editor.putString("support_url", j.getString("support_url")).apply();
							// Only re-initializes FairBid if the earlier attempt from
							// onCountryChecked never ran or failed, since fairBidReady is set as
							// soon as initialization starts.
							if (isVpnConnected && !fairBidReady) {
									initFairBid(result -> {
									scheduleOpenAppInterstitial(result);
								});
								}
							prefs.editor.putString("privacy_url", j.getString("privacy_url")).apply();
							// The opening message shows only when it is not "empty", open_main_app
							// is a multiple of 3, and it differs from the last one shown. For
							// example, counts 3, 6 and 9 qualify, and the same text is never shown
							// twice in a row.
							if (!j.getString("open_message").equals("empty") && prefs.reader.getInt("open_main_app", 1) % 3 == 0 && !prefs.reader.getString("last_open_message", "").equals(j.getString("open_message"))) {
								showMessageDialog(j.getString("open_message"));
								prefs.editor.putString("last_open_message", j.getString("open_message")).apply();
							}

							prefs.applyFont(findViewById(R.id.parent));
							// Loads the current language's flag image, resized to 100×100, into
							// the language button.
							Picasso.get().load(getLanguageImage()).resize(100, 100).into((ImageView) findViewById(R.id.IMG_Language));
						} else {
							// A non-success result hides the splash bar and retries one second
							// later after showing the server's message.
							splashProgress.setVisibility(View.GONE);
							new Handler().postDelayed(()-> onServerError(j, isVpnConnected),1*1000);
							Log.e("#####->","Error Domain");
						}

					} catch (Exception e) {
						// A parse or key error also retries one second later with the next
						// endpoint.
						splashProgress.setVisibility(View.GONE);
						new Handler().postDelayed(() -> onParseError(isVpnConnected, e),1*1000);
					}
				}

				// Shows the server's "body" text, if present, before moving on to the next
				// endpoint.
				private void onServerError(JSONObject j, boolean isVpnConnected) {
					try {
						Toast.makeText(getApplicationContext(), j.getString("body"), Toast.LENGTH_LONG).show();
					} catch (JSONException e) {
						e.printStackTrace();
					}
					requestInitialization( nextDomain(), isVpnConnected);
				}

				// The retry is started before the error is logged; nextDomain decides whether
				// another endpoint remains.
				private void onParseError(boolean isVpnConnected, Exception e) {
					
					requestInitialization( nextDomain(), isVpnConnected);
					Log.e("#####->","Error Domain: "+ e);
				}

				// Shows Full_Bc on app open only when the master flag and the flag for the current
				// VPN state are both set.
				private void showOpenAppInterstitial() {
					if (prefs.reader.getBoolean("ShowIn_OpenApp_AdmobInterstitial", false)) {
						if (isVpnConnected() && prefs.reader.getBoolean("ShowIn_OpenApp_AdmobInterstitial_VpnEnabled", false)) {
							showAdAsync("Full_Bc");
						} else if (!isVpnConnected() && prefs.reader.getBoolean("ShowIn_OpenApp_AdmobInterstitial_VpnDisabled", false)) {
							showAdAsync("Full_Bc");
						}
					}
				}

				// The FairBid result is ignored; the ad attempt runs one second later either way.
				private void scheduleOpenAppInterstitial( boolean result ) {
					new Handler().postDelayed(() -> showOpenAppInterstitial(), 1 * 1000);
				}
            });


}
        private void loadConfig()
{

    // Picks a random stored server, decrypts its tunnel data and, for the three tunnel types,
    // checks it by ping on a background thread before applyConfig. The button stays disabled until
    // applyConfig re-enables it. connectToServer only calls this once the stored list is known to
    // be non-empty.
    Log.e("=====>", "Getting Config ...");
    findViewById(R.id.Connection_VPN_Manager).setAlpha(0.5f);
    findViewById(R.id.Connection_VPN_Manager).setEnabled(false);

    JSONObject configJson = new JSONObject();
    JSONObject serverConfig;
    JSONObject serverData;
    try {
        // An unparseable list or a missing field throws JSONException, which leads to
        // applyConfig(null) and a restart.
        JSONArray servers = new JSONArray(prefs.reader.getString("server_list", ""));
        // Each call draws independently, so a retry can pick the same server again.
        int randomIndex = new Random().nextInt(servers.length());

        // Only these four fields are carried forward to applyConfig; data_tunnel is read
        // separately below.
        serverConfig = servers.getJSONObject(randomIndex);
        configJson.put("config", serverConfig.getString("config"));
        configJson.put("ray_config", serverConfig.getString("ray_config"));
        configJson.put("ray_config_options", serverConfig.getJSONObject("ray_config_options"));
        configJson.put("ip", serverConfig.getString("ip"));

        // xd_sh needs one enabled protocol; xd_tunnel and xd_ray always read the tunnel data
        if ((prefs.reader.getBoolean("global_enable_xd_tunnel", true) || 
				prefs.reader.getBoolean("global_enable_xd_sh", true) 
                || prefs.reader.getBoolean("global_enable_xd_ray", true))
                && vpnType.equals("xd_sh") || vpnType.equals("xd_tunnel") || vpnType.equals("xd_ray")) {

            // رمزگشایی داده تونل
            serverData = new JSONObject(
                decryptData(hd.CryptoUtils.decrypt(
                    prefs.crypto.get4c0a51c7cda8932593d21e274efd1dff(hd.CryptoUtils.decode("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0="))+"."+
                    prefs.crypto.get0cd0ec5955f325c7587f7bda4554bcd6(hd.CryptoUtils.decode("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0="))+"."+
                    prefs.crypto.get16498eb79686a2dc2c552b15c2c1f7a0(hd.CryptoUtils.decode("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0=")),
                    serverConfig.getString("data_tunnel"),
                    prefs.crypto.get5c61c34891ec5879f6d658a16cf14e99(hd.CryptoUtils.decode("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0="))+"."+
                    prefs.crypto.get92a03cf1fe62000e7ec664610003135c(hd.CryptoUtils.decode("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0="))+"."+
                    prefs.crypto.getfe85113606297a309881305f512359e7(hd.CryptoUtils.decode("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0=")))
				));
            
            // The chosen server has no entry for this protocol, so another random server is drawn
            // by calling this method again. Each draw counts as a failed try, so when no server
            // has one the limit below ends the search.
            if (!serverData.has(getVpnTypeName()) && ++pingRetryCount < maxPingRetries) {
                loadConfig();
                return;
            }

            // Reached only when the drawn server has an entry for the current protocol, or the
            // retry limit stopped the search.
            Log.e("----->", "FIND CONFIG");
        } else {
            // Reached for "openvpn", which needs no tunnel data or ping, so the config is applied
            // at once.
            applyConfig(configJson);
            return;
        }

    } catch (JSONException e) {
        // A parse or decryption-format failure restarts the app through applyConfig(null).
        e.printStackTrace();
        
		
        applyConfig(null);
        return;
    }

    try {
        // The ping runs only for the three tunnel types; each outcome comes back through a
        // callback that either applies the config or draws another server.
        if (vpnType.equals("xd_tunnel") || vpnType.equals("xd_sh") || vpnType.equals("xd_ray")) {
            Log.e("====>", "ping");
			Log.e("====>", serverConfig.getString("ip"));
			
            // After ten failed tries the counter resets and applyConfig(null) restarts the app.
            if (pingRetryCount >= maxPingRetries) {
                pingRetryCount = 0;
                statusText.setText(prefs.translate("Try Again"));
                applyConfig(null);
                return;
            }

            // Saves the still-encrypted tunnel data for whatever reads data_tunnel later.
            prefs.editor.putString(
                "data_tunnel",
                serverConfig.getString("data_tunnel")
            ).apply();

            // "http" fetches a URL built from ping_pattern; any other value runs the system ping.
            // CheckPing false in the server data skips the probe entirely.
            if (prefs.reader.getString("ping_type", "http").equals("http")) {
                startHttpPingThread(
                    configJson, serverData,
                    serverData.getJSONObject(getVpnTypeName()).getBoolean("CheckPing")
                );
            } else {
                startPingThread(
                    configJson, serverData,
                    serverData.getJSONObject(getVpnTypeName()).getBoolean("CheckPing")
                );
            }
		// The ping callbacks own what happens next, so nothing more runs here.
		return;

		}

    } catch(Exception e){
        // Any error while preparing the ping, such as a missing key in the server data, counts as
        // a failed try and draws another server.
        Log.e("===========>","ERROR::::::::::::::" + e);
        // Counted before the recursive call, so repeated failures reach the limit check above and
        // end in a restart.
        pingRetryCount++;
        loadConfig();
        return;
    }

    // Reached only when vpnType is none of the three tunnel types by the time of the second check.
    applyConfig(configJson);
}
/**
 * A button alpha below 1 marks a step already in progress, and taps are ignored. The checks run in
 * order: notification permission, cancelling a pending connect, the disconnect dialog, an optional
 * click-connect ad, VPN consent, and only then connectToServer.
 */
private void onConnectButtonClick(View view) {
    if (findViewById(R.id.Connection_VPN_Manager).getAlpha() < 1) {
        return;
    }

    // On Android 13 and later, a missing notification permission blocks connecting until the
    // access dialog is answered.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
        ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
        showNotificationDialog();
        return;
    }

    findViewById(R.id.Connection_VPN_Manager).setAlpha(0.5f);
    findViewById(R.id.Connection_VPN_Manager).setEnabled(false);

    // Tapping while connecting cancels the attempt. The button comes back after 3 s, so rapid taps
    // cannot start a new connect during teardown.
    if (connectionState.equals("connecting")) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.Connection_VPN_Manager).setEnabled(true);
                findViewById(R.id.Connection_VPN_Manager).setAlpha(1f);
            }
        }, 3000);

        connectionState = "disconnected";
        vibrateOnUi();
        stopVpn();
        try {
            XD_TUNNEL.getInstance().stopTunnel();
        } catch (Exception ignored) {}
        setDisconnectedState();
        return;
    }

    // A tap while connected only offers the disconnect dialog; the actual stop happens in
    // onDisconnectConfirm.
    if (isVpnConnected()) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.Connection_VPN_Manager).setEnabled(true);
                findViewById(R.id.Connection_VPN_Manager).setAlpha(1f);
            }
        }, 3000);

        if (prefs.reader.getBoolean("ShowIn_ClickDisConnect_AdmobInterstitial", false)) {
            scheduleAllAds(0);
        }
        showDisconnectDialogOnUi();
        return;
    }

    // If the click-connect ad is loaded, it is shown instead of connecting. The button is
    // re-enabled, so the user taps again after the ad.
    if (prefs.reader.getBoolean("ShowIn_ClickConnect_AdmobInterstitial", false) && isInterstitialReady("Full_Bc")) {
        findViewById(R.id.Connection_VPN_Manager).setEnabled(true);
        findViewById(R.id.Connection_VPN_Manager).setAlpha(1f);

        scheduleAllAds(0);
        scheduleResumeAfterAd();
        return;
    }

    // Request code 85 has no case in onActivityResult, so after granting consent the user taps
    // connect again.
    Intent intent = VpnService.prepare(MainActivity.this);
    if (intent != null) {
        findViewById(R.id.Connection_VPN_Manager).setAlpha(1f);
        findViewById(R.id.Connection_VPN_Manager).setEnabled(true);
        try {
            startActivityForResult(intent, 85);
        } catch (ActivityNotFoundException ane) {
            k_2.n(R.string.no_vpn_support_image);
        }
        return;
    }

        connectToServer();
}

/**
 * Skips the dialog when the activity is finishing, to avoid showing a window on a closing
 * activity.
 */
private void showDisconnectDialogOnUi(){
        if (isFinishing()) {
            return;
        }
        runOnUiThread(() -> showDisconnectDialog());
	}
/**
 * Each menu entry dismisses the menu before opening its own target.
 */
private void showMenuDialog(){
    BottomSheetDialog menuDialog = new BottomSheetDialog(MainActivity.this, R.style.SheetDialog);
    menuDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    menuDialog.setContentView(R.layout.options_menu_dialog_bottom);
    menuDialog.setCancelable(true);
    menuDialog.findViewById(R.id.parent_notification).setOnClickListener(v -> onNotificationClick(menuDialog, v));
    menuDialog.findViewById(R.id.parent_share).setOnClickListener(v -> onShareClick(menuDialog, v));
    menuDialog.findViewById(R.id.parent_privacy).setOnClickListener(v -> onPrivacyClick(menuDialog, v));
			prefs.applyFont(menuDialog.findViewById(R.id.parent));
			menuDialog.show();
}
	private String getAdUnitId(String key){
		// bc and ac and dc mean: beforeconnect and afterconnect and diconnect
		// if key is not full_bc , full_ac , full_dc , then key is same unitid

		if(key.equals("Full_Bc")){
			return prefs.reader.getString("FairBidUnitId_bc", "null");
		}else if(key.equals("Full_Ac")){
			return prefs.reader.getString("FairBidUnitId_ac", "null");
		}else if(key.equals("Full_Dc")){
			return prefs.reader.getString("FairBidUnitId_dc", "null");
		}else{
			return key;
		}
	}	
    /**
     * Hides the custom ad card for this session; the choice is not stored.
     */
    private void hideCustomAds( View v){
            findViewById(R.id.custom_native_ads).setVisibility(View.GONE);
        }
    /**
     * Decrypts the server's proxy config twice, first with the Secrets keys and then with
     * decryptData, and replaces every stored server with the result. A failure in the second step
     * restarts the app.
     */
    private void importConfig(String encrypted) {
        Secrets secrets=new Secrets();
            String decrypted = hd.CryptoUtils.decrypt(
                    secrets.getc5c3b6f1606c45e7462a4fb4babec5f1(hd.CryptoUtils.decode("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0="))+"."+
                    secrets.getfc96fdf7c6c6fa130dfdbc406b26e68a(hd.CryptoUtils.decode("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0="))+"."+ 
                    secrets.get294ef20e05970de0c3cecab7e7456f65(hd.CryptoUtils.decode("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0=")),
                    encrypted,
                    secrets.getfb39e04e45558c0481b428be4277f04c(hd.CryptoUtils.decode("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0="))+"."+
					secrets.getf592b0b72720d22def62f7f174831e74(hd.CryptoUtils.decode("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0="))+"."+
					secrets.get0907a9e8d3d05cafbb0ed6e92b26a932(hd.CryptoUtils.decode("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0="))
			);
            String links;
			try {
                links = decryptData(decrypted);
            } catch (Exception e){
                getInstance().restartApp();
                    return;
            }
			// All existing entries are removed first, so servers from an earlier connect do not
			// pile up.
			mainViewModel.remove_all_server();
			String subid = mainViewModel.getSubscriptionId();
            // The first import takes the text as plain share links; if nothing was imported it
            // retries after Utils decoding, and a toast reports when both give zero.
            int count = AngConfigManager.INSTANCE.importBatchConfig(links, subid, true);
            if (count <= 0) {
                count = AngConfigManager.INSTANCE.importBatchConfig(Utils.INSTANCE.decode(links), subid, true);
            }
            if (count > 0) {
                mainViewModel.reloadServerList();
            } else {
                    Toast.makeText(getApplicationContext(),
                            R.string.toast_failure,
                        Toast.LENGTH_LONG).show();
            }
        }

		/**
		 * Opens the language picker owned by prefs.
		 */
		private void onLanguageClick( View v){
                	prefs.showLanguageDialog();
                	}
                   /**
                    * Maps the checked radio button to a protocol name; any button other than the
                    * SH and RAY ones means xd_tunnel.
                    */
                   private String getSelectedVpnType(RadioGroup radioGroup){
        RadioButton selectedButton = findViewById(radioGroup.getCheckedRadioButtonId());
        if(selectedButton.getId() == R.id.XD_SH_RadioBtn){
            return "xd_sh";
        }else if(selectedButton.getId() == R.id.XD_RAY_RadioBtn){
            return "xd_ray";
        }else{
            return "xd_tunnel";
        }
    }

    /**
     * Shown only while the activity is neither finishing nor destroyed; any error while showing is
     * swallowed.
     */
    private void showRateDialog(){
    BottomSheetDialog rateDialog = new BottomSheetDialog(MainActivity.this, R.style.SheetDialog);
    rateDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    rateDialog.setContentView(R.layout.dialog_rate_us);
    rateDialog.setCancelable(true);
        ScaleRatingBar ratingBar = rateDialog.findViewById(R.id.ratingBar);
    WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
    layoutParams.copyFrom(rateDialog.getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
    layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
    rateDialog.findViewById(R.id.close_dialog).setOnClickListener(v -> dismissSheet(rateDialog, v));
    rateDialog.findViewById(R.id.bt_send_review).setOnClickListener(v -> onRateSubmit(ratingBar, rateDialog, v));
			prefs.applyFont(rateDialog.findViewById(R.id.parent));
    if (!isFinishing()) {
        if (!isDestroyed()) {
            try {
                rateDialog.show();
                rateDialog.getWindow().setAttributes(layoutParams);
            } catch (Exception ignored) {
            }
        }
    }
    }

    /**
     * Static, so it holds no reference to the activity beyond the dialog it is given.
     */
    private static void dismissSheet(BottomSheetDialog dialog, View v) {
        dialog.dismiss();
    }
	
	/**
	 * Offers three share routes: APK file, download-link text, or store link.
	 */
	private void showShareDialog(){
		BottomSheetDialog shareDialog = new BottomSheetDialog(MainActivity.this, R.style.SheetDialog);
		shareDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		shareDialog.setContentView(R.layout.dialog_share_options_friends);
		shareDialog.setCancelable(true);
		View downloadLinkOption = shareDialog.findViewById(R.id.linear_DownloadLink);
		View apkFileOption = shareDialog.findViewById(R.id.linear_ApkFile);
		View storeLinkOption = shareDialog.findViewById(R.id.linear_PlayStoreLink);
		apkFileOption.setOnClickListener(v -> onApkShareClick(shareDialog, v));
		downloadLinkOption.setOnClickListener(v -> onShareTextClick(shareDialog, v));
		storeLinkOption.setOnClickListener(v -> onPlayStoreShareClick(shareDialog, v));
		prefs.applyFont(shareDialog.findViewById(R.id.parent));
		shareDialog.show();
	}

    /**
     * Returns 900 when there is no start date, so callers see a long-past start. Otherwise it
     * returns whole seconds, truncated: 2500 ms gives 2.
     */
    public static int secondsSince(Date date,Date now) {
        if (date == null) return 900;
        
        long diff = now.getTime() - date.getTime();
        return (int) TimeUnit.MILLISECONDS.toSeconds(diff);
    }private void onMenuClick(View v) {
		showMenuDialog();
	}
/**
 * Skips the dialog while the activity is finishing.
 */
private void showUpdateDialogOnUi(boolean cancelable, String updateUrl){
        if (isFinishing()) {
            return;
        }
        runOnUiThread(() -> showUpdateDialog(cancelable,updateUrl));
	}
/**
 * True when any Wi-Fi or mobile network is connected. Other types, such as ethernet alone, count
 * as no network. On any exception it returns true, so the check never blocks startup.
 */
private boolean hasNetwork() {
    try {
        boolean wifiConnected = false;
        boolean mobileConnected = false;
        NetworkInfo[] networkInfoArr = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getAllNetworkInfo();
        for (NetworkInfo networkInfo : networkInfoArr) {
            // بررسی اتصال به Wi-Fi
            if (networkInfo.getTypeName().equalsIgnoreCase("WIFI") && networkInfo.isConnected()) {
                wifiConnected = true;
            }
            // بررسی اتصال به شبکه موبایل
            if (networkInfo.getTypeName().equalsIgnoreCase("MOBILE") && networkInfo.isConnected()) {
                mobileConnected = true;
            }
        }
        // اگر هیچ‌کدام از انواع شبکه متصل نبودند
        if (!wifiConnected && !mobileConnected) {
            return false;
        } else {
            return true;
        }
    } catch (Exception e) {
        Log.e("--->","internet check");
        return true; 
    }
}

        /**
         * Same gating as showOpenAppInterstitial: the master flag plus the flag for the current
         * VPN state.
         */
        private void showOpenAppAd() {
        if (prefs.reader.getBoolean("ShowIn_OpenApp_AdmobInterstitial", false)) {
            if (isVpnConnected() && prefs.reader.getBoolean("ShowIn_OpenApp_AdmobInterstitial_VpnEnabled", false)) {
                showAdAsync("Full_Bc");
            } else if (!isVpnConnected() && prefs.reader.getBoolean("ShowIn_OpenApp_AdmobInterstitial_VpnDisabled", false)) {
                showAdAsync("Full_Bc");
            }
        }
    }private void startUpdateFlow(AppUpdateInfo updateInfo){
            try{
            if((updateInfo.availableVersionCode()-10) >= appVersion){
                updateRequired=true;
            }
            appUpdateManager.startUpdateFlowForResult(updateInfo, AppUpdateType.FLEXIBLE, this, 124);
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        }
    }
/**
 * Fades to transparent over 500 ms, then removes the layout from the layout pass.
 */
private void fadeOut(LinearLayout linearLayout) {
    linearLayout.animate()
            .alpha(0f)
            .setDuration(500)
            .setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    linearLayout.setVisibility(View.GONE);
                }
            });
}
/**
 * The FairBid result is ignored; the open-app ad attempt runs one second later either way.
 */
private void scheduleOpenAppAd(boolean result) {
    new Handler().postDelayed(this::showOpenAppAd, 1000);
}private void onCountryChecked(boolean allowed) {
	Log.e("========>", allowed+":::");
	requestInitialization( nextDomain(), allowed);
	if (allowed && !fairBidReady) {
		initFairBid(result -> {
			scheduleOpenAppAd(result);
		});
		}
}
/**
 * Given null, it restarts the whole app. Otherwise it writes the OpenVPN config, refills the proxy
 * settings, imports the proxy servers, sets profile fields and records the server IP. It always
 * ends by starting the service and showing the connecting state.
 */
private void applyConfig(JSONObject jsonObject) {
    if (jsonObject == null){
        restartApp();
        return;
    }

    // The button comes back after 2 s, so a tap while the service is starting is ignored.
    new Handler().postDelayed(() -> {
        enableConnectButton();
    }, 2000);

    try {
        connectToServerConfig(jsonObject.getString("config"));
        // Cleared before refilling, so no option from a previous server survives.
        settingsStore.clearAll();
        for (Iterator<String> it = jsonObject.getJSONObject("ray_config_options").keys(); it.hasNext(); ) {
            String key = it.next();
            try {
                String value = jsonObject.getJSONObject("ray_config_options").getString(key);
                settingsStore.encode(key, value);
            } catch (JSONException ignored) {
            }
        }
        importConfig(jsonObject.getString("ray_config"));
        // The profile fields are set from fixed values, the app name, and the stored IPv4/IPv6
        // block flags.
        getProfile().d0 = true;
        getProfile().M = false;
        getProfile().d = getString(io.presage.R.string.app_name);

        getProfile().A=prefs.reader.getBoolean("mXDBlockIPV4", false);
        getProfile().z=prefs.reader.getBoolean("mXDBlockIPV6", true);
        serverIp=jsonObject.getString("ip");
        Log.e("=======>",serverIp);
    } catch (Exception e){
        Log.e("=======>",e+"");
    }
    vibrateOnUi();
    startVpnService();
    setConnectingState();
	}

	/**
	 * Shared guard for ping outcomes: if the screen was paused during the ping, the attempt is
	 * torn down instead of applied.
	 */
	private void onPingSuccess(JSONObject jsonObject) {
    statusText.setText(prefs.translate(connectionState));
    if (!lifecycleState.equals("resume")) {
        findViewById(R.id.Connection_VPN_Manager).setAlpha(1f);
        findViewById(R.id.Connection_VPN_Manager).setEnabled(true);
        stopVpn();
        try {
            XD_TUNNEL.getInstance().stopTunnel();
        } catch (Exception ignored) {}
        try {
            connectionDialog.dismiss();
        } catch (Exception ignored) {}
        Log.e("===========>", "Disconnected Because Closed APP");
        return;
    }
    applyConfig(jsonObject);
}


        /**
         * Asks FairBid whether the mapped placement has an ad loaded.
         */
        private boolean isInterstitialReady(String key) {
        if (Interstitial.isAvailable(getAdUnitId(key))) {
            return true;
        }
        return false;
        }

	/**
	 * Used by pingHost after a successful system ping; the same pause guard applies before
	 * applyConfig.
	 */
	private void onConnectionReady(JSONObject jsonObject) {
    statusText.setText(prefs.translate(connectionState));
    if (!lifecycleState.equals("resume")) {
        findViewById(R.id.Connection_VPN_Manager).setAlpha(1f);
        findViewById(R.id.Connection_VPN_Manager).setEnabled(true);
        stopVpn();
        try {
            XD_TUNNEL.getInstance().stopTunnel();
        } catch (Exception ignored) {}
        try {
            connectionDialog.dismiss();
        } catch (Exception ignored) {}
        Log.e("===========>", "Disconnected Because Closed APP");
        return;
    }
    applyConfig(jsonObject);
}

/**
 * Shows only the protocols the server enabled and resets VpnType to default_protocol if the stored
 * type is not among them. With one option or none the whole choice is hidden. When all three are
 * off, which is also what these false defaults give before any initialize response, vpnType
 * becomes "openvpn" and every button is unchecked.
 */
private void updateVpnTypeOptions() {
    findViewById(R.id.XD_TUNNEL_RadioBtn).setVisibility(View.GONE);
    findViewById(R.id.XD_SH_RadioBtn).setVisibility(View.GONE);
    findViewById(R.id.XD_RAY_RadioBtn).setVisibility(View.GONE);

    List<String> vpnOptions = new ArrayList<>();
    if (prefs.reader.getBoolean("global_enable_xd_tunnel", false)) {
        vpnOptions.add("xd_tunnel");
        findViewById(R.id.XD_TUNNEL_RadioBtn).setVisibility(View.VISIBLE);
    }
    if (prefs.reader.getBoolean("global_enable_xd_sh", false)) {
        vpnOptions.add("xd_sh");
        findViewById(R.id.XD_SH_RadioBtn).setVisibility(View.VISIBLE);
    }
    if (prefs.reader.getBoolean("global_enable_xd_ray", false)) {
        vpnOptions.add("xd_ray");
        findViewById(R.id.XD_RAY_RadioBtn).setVisibility(View.VISIBLE);
    }

    if (!vpnOptions.contains(prefs.reader.getString("VpnType", "xd_sh"))) {
        prefs.editor.putString("VpnType", prefs.reader.getString("default_protocol", "xd_tunnel")).apply();
    }

    if (prefs.reader.getString("VpnType", "xd_sh").equals("xd_sh"))
    vpnTypeGroup.check(R.id.XD_SH_RadioBtn);
        else if (prefs.reader.getString("VpnType", "xd_sh").equals("xd_ray"))
        vpnTypeGroup.check(R.id.XD_RAY_RadioBtn); else
            vpnTypeGroup.check(R.id.XD_TUNNEL_RadioBtn);

    // A single option needs no chooser, so its button is hidden too.
    if (vpnOptions.size() <= 1) {
        findViewById(R.id.XD_TUNNEL_RadioBtn).setVisibility(View.GONE);
        findViewById(R.id.XD_SH_RadioBtn).setVisibility(View.GONE);
        findViewById(R.id.XD_RAY_RadioBtn).setVisibility(View.GONE);
    }
    vpnType = prefs.reader.getString("VpnType", "xd_tunnel");
    
    if (!prefs.reader.getBoolean("global_enable_xd_sh", false) 
        && !prefs.reader.getBoolean("global_enable_xd_tunnel", false) 
        && !prefs.reader.getBoolean("global_enable_xd_ray", false)) {
        vpnType = "openvpn";
        prefs.editor.putString("VpnType", "openvpn").apply();
        findViewById(R.id.XD_TUNNEL_RadioBtn).setVisibility(View.GONE);
        findViewById(R.id.XD_SH_RadioBtn).setVisibility(View.GONE);
        findViewById(R.id.XD_RAY_RadioBtn).setVisibility(View.GONE);
        ((RadioButton) findViewById(R.id.XD_TUNNEL_RadioBtn)).setChecked(false);
        ((RadioButton) findViewById(R.id.XD_SH_RadioBtn)).setChecked(false);
        ((RadioButton) findViewById(R.id.XD_RAY_RadioBtn)).setChecked(false);
    }
}

/**
 * Opens the consent form from the hd package for this activity.
 */
private void showConsentForm() {
  hd.ConsentManager consentManager = new hd.ConsentManager();
  consentManager.show(this);
}

	/**
	 * A failed system ping counts one try and draws another server, unless the screen was paused,
	 * in which case the attempt is torn down.
	 */
	private void onPingError() {
    Log.e("===========>", "Error Ping - Getting new Config");
    if (!lifecycleState.equals("resume")) {
        findViewById(R.id.Connection_VPN_Manager).setAlpha(1f);
        findViewById(R.id.Connection_VPN_Manager).setEnabled(true);
        stopVpn();
        try {
            XD_TUNNEL.getInstance().stopTunnel();
        } catch (Exception ignored) {}
        try {
            connectionDialog.dismiss();
        } catch (Exception ignored) {}
        Log.e("===========>", "Disconnected Because Closed APP");
        return;
    }

    pingRetryCount++;
    loadConfig();
}

        /**
         * Prompts when the installed versionCode is below last_version, for example 276 against
         * 280. A forced update makes the dialog non-cancelable.
         */
        private void checkForUpdate(int versionCode, Boolean forceUpdate, String updateUrl){
    try {
        PackageManager pm = getPackageManager();
        String packageName = getPackageName();
        PackageInfo pInfo = pm.getPackageInfo(packageName, 0);
        if (pInfo.versionCode < versionCode) {
            boolean cancelable = !forceUpdate;
            showUpdateDialogOnUi(cancelable, updateUrl);
        }
    } catch (PackageManager.NameNotFoundException e) {
        e.printStackTrace();
    }
}

        /**
         * Shows the placement with this activity as host; it expects an already-mapped unit id.
         */
        private void showInterstitial(String key) {
        Interstitial.show(key, MainActivity.this);
	}
        /**
         * Runs on a background thread started by startPingThread. CheckPing false counts as an
         * immediate success. A missing host_ping restarts the app. Otherwise it runs the system
         * ping and hands the result to the UI thread.
         */
        private void pingHost(boolean checkPing, JSONObject jsonObject, JSONObject serverData) {
	try {
		if (!checkPing) {
            pingRetryCount=0;
			Log.e("===========>", "Success Ping (Don't Need Ping)");
            	runOnUiThread(() -> {
            	onPingSuccess(jsonObject);
            });
			return;
		}

        // ------------------ Ping via ping command ------------------
        String host = "";
        try {
            host = serverData.getJSONObject(getVpnTypeName()).getString("host_ping");
        } catch (JSONException e) {
            restartApp();
            e.printStackTrace();
            return;
        }

        // Two echo requests, each waiting up to 2 s; exit status 0 means replies came back.
        Process process = Runtime.getRuntime().exec(new String[]{"/system/bin/ping", "-c", "2", "-W", "2", host});
        int status = process.waitFor();
        // Drains the output and releases the process; only the exit status is used.
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String response;
        while ((response = bufferedReader.readLine()) != null) {
            // consume output
        }
        bufferedReader.close();
        process.destroy();

        if (status == 0) {
            pingRetryCount=0;
            Log.e("===========>", "Success Ping");
			runOnUiThread(() -> {
                onConnectionReady(jsonObject);
            });
		} else {
			runOnUiThread(this::onPingError);
		}
	} catch (IOException | InterruptedException e) {
        e.printStackTrace();
        // A ping that could not run counts as a failed ping, so another server is tried.
        runOnUiThread(this::onPingError);
    }


}

	/**
	 * Shows an already-loaded interstitial after the per-key gates pass, and does nothing when
	 * none is loaded. The consent form is posted 250 ms after every call that passes the gates,
	 * and the ad itself follows at 500 ms.
	 */
	private void showInterstitialAd(String key){

    if(!isActive){
        Log.e("========>", "returned");
        return;
    }

    // Disconnect and connect placements each have their own server flag; Full_Bc has no extra gate
    // here.
    if(key.equals("Full_Dc") && !prefs.reader.getBoolean("ShowIn_DisConnecting_AdmobInterstitial", false)){
        Log.e("---->", "don't allow");
        return;
    }
    if(key.equals("Full_Ac") && !prefs.reader.getBoolean("ShowIn_Connecting_AdmobInterstitial", false)){
        Log.e("---->", "don't allow");
        return;
    }
    new Handler().postDelayed(() -> showConsentForm(), 250);
    String unitId = getAdUnitId(key);
    if(Interstitial.isAvailable(unitId)){
        if(debugMode){
            Toast.makeText(getApplicationContext(), "+++> FairBid interstitial is LOADED so showing ...", Toast.LENGTH_SHORT).show();
        }
        interstitialShowing=true;
        // نمایش تیزر با delay 500ms (در ui thread)
        new Handler().postDelayed(() -> {
            showInterstitial(unitId);
        }, 500);
    }
}
/**
 * Used by pingHttp when the server needs no ping; it applies the same pause guard before
 * applyConfig.
 */
private void onPingNotNeeded(JSONObject jsonObject) {
    statusText.setText(prefs.translate(connectionState));
    Log.e("===========>", "Disconnected Because Closed APP");
    if (!lifecycleState.equals("resume")) {
        findViewById(R.id.Connection_VPN_Manager).setAlpha(1f);
        findViewById(R.id.Connection_VPN_Manager).setEnabled(true);
        stopVpn();
        try {
            XD_TUNNEL.getInstance().stopTunnel();
        } catch (Exception ignored) {}
        try {
            connectionDialog.dismiss();
        } catch (Exception ignored) {}
        return;
    }
    applyConfig(jsonObject);
}private void scheduleInterstitial(final String key, int delay) {
    if(!isActive){
        Log.e("========>", "returned");
        return;
    }
    new Handler().postDelayed(() -> showInterstitialAd(key), delay);
    
}

	/**
	 * Used by onPingSuccessResult after an HTTP ping succeeds; same pause guard before
	 * applyConfig.
	 */
	private void onPingSuccessUi(JSONObject jsonObject) {
    statusText.setText(prefs.translate(connectionState));
    if (!lifecycleState.equals("resume")) {
        findViewById(R.id.Connection_VPN_Manager).setAlpha(1f);
        findViewById(R.id.Connection_VPN_Manager).setEnabled(true);
        stopVpn();
        try {
            XD_TUNNEL.getInstance().stopTunnel();
        } catch (Exception ignored) {}
        try {
            connectionDialog.dismiss();
        } catch (Exception ignored) {}
        Log.e("===========>", "Disconnected Because Closed APP");
        return;
    }
    applyConfig(jsonObject);
}

/**
 * Closing the rules sheet with the close icon stores acceptance, exactly like the submit button.
 */
private void onRulesAccept(BottomSheetDialog bottomSheetDialog,View view) {
    bottomSheetDialog.dismiss();
    prefs.editor.putBoolean("accept_rules", true).apply();
}
/**
 * Any successful HTTP response counts as a reachable server; the body is not inspected.
 */
private void onPingSuccessResult( JSONObject jsonObject, String response) {
    pingRetryCount = 0;
    Log.e("===========>", "Success Ping");
    runOnUiThread(() -> {
        onPingSuccessUi(jsonObject);
    });
}

/**
 * Identical to onRulesAccept, wired to the submit button.
 */
private void onRulesSubmit(BottomSheetDialog bottomSheetDialog, View view) {
    bottomSheetDialog.dismiss();
    prefs.editor.putBoolean("accept_rules", true).apply();
}
	/**
	 * Counts one failed HTTP ping and draws another server, unless the screen has been paused.
	 */
	private void onPingErrorResult() {
    Log.e("===========>", "Error Ping - Getting new Config");
    if (!lifecycleState.equals("resume")) {
        findViewById(R.id.Connection_VPN_Manager).setAlpha(1f);
        findViewById(R.id.Connection_VPN_Manager).setEnabled(true);
        stopVpn();
        try {
            XD_TUNNEL.getInstance().stopTunnel();
        } catch (Exception ignored) {}
        try {
            connectionDialog.dismiss();
        } catch (Exception ignored) {}
        Log.e("===========>", "Disconnected Because Closed APP");
        return;
    }

    pingRetryCount++;
    loadConfig();
}

	/**
	 * Volley error callback; moves the failure handling to the UI thread.
	 */
	private void onPingFailure(VolleyError volleyError) {
    Log.e("000000000000000000>", volleyError + ":");
    runOnUiThread(() -> {
        onPingErrorResult();
    });
}private void onRewardCloseClick( View v){
    if (rewardDialog != null && rewardDialog.isShowing())
        rewardDialog.dismiss();
}
    /**
     * Shows the try number as count+1 out of the limit; with pingRetryCount 0 that is "( 1 / 10
     * )".
     */
    private void updateFindingServer() {
    statusText.setText(prefs.translate("finding server") + " ( " + (pingRetryCount + 1) + " / " + maxPingRetries + " )");
    if (!connectionState.equals("connecting")) {
        setConnectingState();
    }
}
    /**
     * Runs when the reward wait expires. If the title still reads the translated "Loading", no ad
     * arrived in time, so the spinner is hidden, a toast is shown and the dialog closes.
     */
    private void checkRewardTimeout() {
        if (rewardDialog != null && rewardDialog.isShowing() && rewardTitle != null) {
            String currentText = rewardTitle.getText().toString();
            if (currentText.equals(prefs.translate("Loading"))) {
                rewardDialog.findViewById(R.id.custom_progressbar).setVisibility(View.GONE);
                Toast.makeText(getApplicationContext(),
                        prefs.translate("Ads Not Found - Try Again Later"),
                        Toast.LENGTH_LONG).show();
                try {
                    rewardDialog.dismiss();
                } catch (Exception ignored) {
                }
            }
        }
    }
        /**
         * Background-thread HTTP variant of pingHost. It builds the probe URL from ping_pattern,
         * replacing HOST_PING with the server's host_ping, and queues a GET. Volley delivers the
         * outcome to onPingSuccessResult or onPingFailure.
         */
        private void pingHttp(boolean checkPing, JSONObject jsonObject, JSONObject serverData) {
    try {
        if (!checkPing) {
            pingRetryCount = 0;
            Log.e("===========>", "Success Ping (Don't Need Ping)");
            runOnUiThread(() -> {
                onPingNotNeeded(jsonObject);
            });
            return;
        }

        // ------------------ Ping via HTTP request ------------------
        String pingUrl;
        try {
            // استخراج آدرس تست از کانفیگ
            String hostPing = serverData.getJSONObject(getVpnTypeName()).getString("host_ping");

            // ساخت URL کامل
            pingUrl = prefs.reader.getString("ping_pattern", "http://HOST_PING/ping.jpg")
                                   .replace("HOST_PING", hostPing);
        } catch (JSONException e) {
            restartApp();
            e.printStackTrace();
            return;
        }

        Request<String> stringRequest = new StringRequest(
                Request.Method.GET,
                pingUrl,
                response -> onPingSuccessResult(jsonObject, response),
                error -> onPingFailure(error)
        );

        // Each attempt waits wait_ping ms (default 2500), with one retry; a 1.0 backoff keeps the
        // retry at the same timeout.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                prefs.reader.getInt("wait_ping", 2500),
                1,
                1.0F));

        // The "finding server" counter is refreshed on the UI thread, since this runs on a worker
        // thread.
        runOnUiThread(() -> updateFindingServer());

        requestQueue.add(stringRequest);

    } catch (Exception e) {
        e.printStackTrace();
    }
}
    /**
     * Disables the button while an ad is pending. A loaded ad is shown at once; otherwise a
     * spinner, a "Loading" title and a timeout are set up and an ad is requested. The rewarded
     * listener's onAvailable then shows it.
     */
    private void onRewardClick( View v){
   rewardButton.setEnabled(false);
        rewardButton.setAlpha(0.5F);

	                if (Rewarded.isAvailable(prefs.reader.getString("FairBidUnitId_reward","null"))) {
	                	                        Toast.makeText(getApplicationContext(), prefs.translate("Wait until Ads Finished"), Toast.LENGTH_LONG).show();
	                    Rewarded.show(prefs.reader.getString("FairBidUnitId_reward","null"), MainActivity.this);
	                	                } else {
	                     rewardHandler.postDelayed(() -> checkRewardTimeout(), prefs.reader.getInt("time_wait_progress_new", 60 * 1000));
	                     rewardDialog.findViewById(R.id.custom_progressbar).setVisibility(View.VISIBLE);
	                     startProgressBar(prefs.reader.getInt("time_wait_progress_new", 60 * 1000), rewardDialog.findViewById(R.id.custom_progressbar), rewardDialog, true);
	                     rewardTitle.setText(prefs.translate("Loading"));
	                     Rewarded.request(prefs.reader.getString("FairBidUnitId_reward","null"));
        }
    }
    /**
     * Revealed 10 s after the connection checker opens, so the user can then cancel.
     */
    private void showCloseButton(){
        connectionDialog.findViewById(R.id.close_dialog).setVisibility(View.VISIBLE);
    }
    /**
     * Placeholder callback for initFairBid when the reward dialog does not need the result.
     */
    private static void ignoreResult(boolean success) {
    // No action needed
}
    /**
     * Skipped when no rewarded unit id is stored ("empty" or "null"). FairBid is started if
     * needed, but the dialog does not wait for it. The sheet is non-cancelable, so it closes only
     * through its buttons or the timeout.
     */
    private void showRewardDialog() {
        try{
            // Check if reward ads are available
            if(prefs.reader.getString("FairBidUnitId_reward","empty").equals("empty") || prefs.reader.getString("FairBidUnitId_reward","null").equals("null")){return;}
    if(!fairBidReady){
        initFairBid(result -> {
            ignoreResult(result);
        });
    }


        rewardDialog = new BottomSheetDialog(this, R.style.SheetDialog);
        rewardDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        rewardDialog.setContentView(R.layout.dialog_reward);
        rewardDialog.setCancelable(false);

        rewardTitle = rewardDialog.findViewById(R.id.del_title_txt);
        rewardStatusIcon = rewardDialog.findViewById(R.id.status_alert);
        rewardButton = rewardDialog.findViewById(R.id.bt_ok);
        rewardCloseButton = rewardDialog.findViewById(R.id.bt_no);

        // Set click listeners
        rewardCloseButton.setOnClickListener(v -> onRewardCloseClick( v));
        rewardButton.setOnClickListener(v -> onRewardClick( v));

			prefs.applyFont(rewardDialog.findViewById(R.id.parent));

        if (rewardDialog != null && !rewardDialog.isShowing()) {
            rewardDialog.show();
        }
    } catch (Exception e) {
    }
}
/**
 * Dismissing the checker triggers its dismiss listener, which may open the rate or reward dialog.
 * The parked triple is cleared so a later ad cannot fire this a second time.
 */
private void onConnectionConfirmed() {
    connectionDialog.dismiss();
    if (isVpnConnected()) {
        showToast("success", 5000, prefs.translate("CONNECTED"), prefs.translate("Connected WorldWide"));
    }
    pendingRunnable = null;
    pendingHandlers = new ArrayList<>();
    pendingAdKey = null;
    scheduleAllAds(0);
}

        /**
         * Requests, but does not show, an interstitial after the gates pass. A request is refused
         * when ads are off for a disconnected VPN, or when the disconnect or connect placement is
         * disabled. The interstitial listener's onAvailable later shows it through scheduleAllAds.
         */
        private void requestInterstitialAd(String key) {
        if(!isActive){
            Log.e("========>", "returned");
            return;
        }

        if(!prefs.reader.getBoolean("ShowAds_WhenVpnDisabled", true) && !isVpnActive() && !isVpnConnected()){
            Log.e("---->", "ads return");
            return;
        }
        Log.e("---->", "ads continue");
        if(key.equals("Full_Dc") && !prefs.reader.getBoolean("ShowIn_DisConnecting_AdmobInterstitial", false)){
            Log.e("---->","don't allow");
            return;
        }
        if(key.equals("Full_Ac") && !prefs.reader.getBoolean("ShowIn_Connecting_AdmobInterstitial", false)){
            Log.e("---->","don't allow");
            return;
        }
        String unitId = getAdUnitId(key);
        if(debugMode){
            Toast.makeText(getApplicationContext(), "+++> FairBid REQUEST INTERSTITIAL : "+unitId, Toast.LENGTH_SHORT).show();
        }
        Log.e("------>", "FairBid REQUEST Interstitial");
        
        Interstitial.request(unitId);
    }
/**
 * Cancelling stops both tunnel paths and drops every pending callback on the checker's handler,
 * including the delayed close button.
 */
private void onConnectionCancel(Handler handler, View view) {
    stopVpn();
    try {
        XD_TUNNEL.getInstance().stopTunnel();
    } catch (Exception ignored) {}
    handler.removeCallbacksAndMessages(null);
    connectionDialog.dismiss();
}
/**
 * The init result is ignored; the ad request follows one second after initialization reports.
 */
private static void postDelayedRunnable(Runnable runnable, boolean success) {
    new Handler().postDelayed(runnable, 1000);
}

/**
 * Starts the Full_Ac ad, posts the dialog's finish after time_wait_progress_new, and spreads six
 * ad attempts over that wait. The finish is then parked so an interstitial can end the wait early.
 */
private void onConnectionSuccess(Handler handler, Runnable clickAction) {
    if (debugMode) {
        Toast.makeText(getApplicationContext(), "+++> connection success", Toast.LENGTH_SHORT).show();
    }

    String adKey = "Full_Ac";
    showAdAsync(adKey);

    // تنظیم countdown
    handler.postDelayed(clickAction, prefs.reader.getInt("time_wait_progress_new", 60 * 1000));

    // تنظیم progress steps برای همه تبلیغات
    int step = prefs.reader.getInt("time_wait_progress_new", 60 * 1000) / 6;
    if (prefs.reader.getBoolean("loop_check_show", true)) {
        for (int i = 0; i < 6; i++) {
            scheduleAllAds(step * (i + 1));
        }
    }

    pendingRunnable = clickAction;
    pendingHandlers.add(handler);
    pendingAdKey = adKey;
}

/**
 * Requests an ad once FairBid is up. If it is not yet, initialization runs first and the request
 * follows one second after the result; otherwise it follows 500 ms later.
 */
private void loadAndShowAd(String key) {
    if (!isActive) {
        Log.e("========>", "returned");
        return;
    }

    Runnable adAction = () -> {
        requestInterstitialAd(key);
    };

    if (!fairBidReady) {
        // init اگر هنوز لود نشده
        initFairBid(result -> postDelayedRunnable(adAction, result));
    } else {
        new Handler().postDelayed(adAction, 500);
    }
}

/**
 * Volley success callback; the response body is ignored.
 */
private void postRunnable(Runnable runnable, String response) {
    uiHandler.post(runnable);
}
    private void showSuccessMessage(){
        typewriter.animateText(prefs.translate("Success"));
    }
    /**
     * A failed check runs the failure path on the UI handler and logs the error.
     */
    private void onCheckError(Runnable runnable ,VolleyError volleyError) {
    uiHandler.post(runnable);
    Log.e("000000000000000000>", volleyError + ":");
}

    /**
     * Second splash message; it chains to the final "Success" text one step later.
     */
    private void showInitializingMessage(int stepDelay){
        typewriter.animateText(prefs.translate("Initializing")+" . . .");
        splashHandler.postDelayed(() -> showSuccessMessage(), stepDelay);
        }

	/**
	 * Checks real traffic by fetching url_connection_after_connect with a 5 s timeout and one
	 * retry. Either outcome is posted to the UI handler, and setup errors count as failure.
	 */
	private void checkRealConnection(Runnable onSuccess, Runnable onFailure){
        try{
            String url = prefs.reader.getString("url_connection_after_connect", "https://google.com");
            if(debugMode){
                Toast.makeText(getApplicationContext(), "+++> check real connection ...", Toast.LENGTH_SHORT).show();
            }
            Request<String> stringRequest = new StringRequest(
                    Request.Method.GET,
                    url,
                    response -> {
                        postRunnable(onSuccess, response);
                    },
                    volleyError -> {
                        onCheckError(onFailure, volleyError);
                    }
            );
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(5 * 1000, 1, 1.0F));
            requestQueue.add(stringRequest);
        }catch (Exception e){
            uiHandler.post(onFailure);
        }

    }
    /**
     * First splash message; it chains to "Initializing" after stepDelay.
     */
    private void showGettingServers(int stepDelay){
        typewriter.animateText(prefs.translate("Getting Servers")+" . . .");
        splashHandler.postDelayed(() -> showInitializingMessage(stepDelay),stepDelay);
        }
	/**
	 * Opens the full-screen checker after a user-started connect. It parks the finish step for the
	 * ad logic and saves the server IP. It then either verifies real traffic after 2 s or treats
	 * the connection as good after 1 s. Failure tears the tunnel down and reports err_ip.
	 */
	private void showConnectionChecker() {
	if (isFinishing()){
		return ;
	}
    connectionDialog = new BottomSheetDialog(MainActivity.this, R.style.SheetDialog);
    connectionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    connectionDialog.setContentView(R.layout.connection_checker_dialog_bottom);
    connectionDialog.setCancelable(false);

    WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
    lp.copyFrom(connectionDialog.getWindow().getAttributes());
    lp.width = WindowManager.LayoutParams.MATCH_PARENT;
    lp.height = WindowManager.LayoutParams.MATCH_PARENT;

    Handler handler = new Handler();
    // The close button appears only after 10 s, and it is tied to this handler so cancelling
    // clears it.
    handler.postDelayed(() -> showCloseButton(), 10000); // 10s to show close button

    Runnable clickAction = () -> onConnectionConfirmed();
    pendingRunnable = clickAction;
    pendingHandlers.add(handler);
    pendingAdKey = "Full_Ac";

    // ذخیره IP واقعی
    prefs.editor.putString("real_ip", serverIp).apply();

    connectionDialog.findViewById(R.id.close_dialog).setOnClickListener(v -> onConnectionCancel(handler, v));
    // Runs on every dismissal but acts only while the VPN is up. Each such dismissal increments
    // open_app. On an even count with no stored rating, the rate dialog is offered if the server
    // allows it; otherwise the reward dialog opens. Going from 3 to 4, for example, offers the
    // rate dialog.
    connectionDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            if (!(isVpnConnected() && hasVpnNetwork())) {
                return;
            }
            prefs.editor.putInt("open_app", prefs.reader.getInt("open_app", 0) + 1).apply();
            if (prefs.reader.getInt("open_app", 0) % 2 == 0 && !prefs.reader.getBoolean("rate", false)) {
                if (prefs.reader.getBoolean("show_rate_dialog", true)) {
                    showRateDialog();
                } else {
                    showRewardOnUi();
                }
            } else {
                showRewardOnUi();
            }
        }
    });

    prefs.applyFont(connectionDialog.findViewById(R.id.parent));
    connectionDialog.show();
    connectionDialog.getWindow().setAttributes(lp);

    // شروع progress
    startProgressBar(prefs.reader.getInt("time_wait_progress_new", 60 * 1000),
                     connectionDialog.findViewById(R.id.custom_progressbar),
                     connectionDialog, true);

    Runnable onSuccess = () -> onConnectionSuccess(handler, clickAction);
    Runnable onFailure = new Runnable() {
        @Override
        public void run() {
            if (debugMode) {
                Toast.makeText(getApplicationContext(), "+++> connection error", Toast.LENGTH_SHORT).show();
            }
            stopVpn();
            try {
                XD_TUNNEL.getInstance().stopTunnel();
            } catch (Exception ignored) {}
            setDisconnectedState();
            showToast("warning", 5000,
                prefs.translate("ERROR"),
                prefs.translate("Try Again Click Connect")
            );
            // Reset so the next connect starts a fresh 20 s window, and the endpoint rotation
            // restarts at the first entry.
            connectingSince = null; // reset
            ipIndex = 0;
            try {
                e5.a_2.b(nextDomain())
                    .s("auth", buildSignature())
                    .s("command", "err_ip")
                    .s("package", getPackageName())
                    .s("version", String.valueOf(appVersion))
                    .s("username", getAndroidId())
                    .s("ip", serverIp)
                    .u(g5.e_2.LOW)
                    .t()
                    .p(new p_2() {
                        public void a(i5.a_2 anError) {}
                        public void b(String s) {}
                    });
            } catch (Exception ignored) {}
            connectionDialog.dismiss();
        }
    };

    // With the check enabled, success waits for a real request through the tunnel; otherwise
    // success is assumed after one second.
    if (prefs.reader.getBoolean("check_connection_after_connect", false)) {
        // چک real connection بعد 2s
        new Handler().postDelayed(() -> checkRealConnection(onSuccess, onFailure), 2000);
    } else {
        uiHandler.postDelayed(onSuccess, 1000);
    }
}
/**
 * The try-again button restarts the whole process.
 */
private void onTryAgainClick(View view){
restartApp();
        }
	 private void onCloseDisconnectClick(View v){
            disconnectDialog.dismiss();
        }

	
/**
 * Ends the splash. A missing, empty or unparseable server list shows an error and a try-again
 * button. Otherwise it swaps to the main layout, picks native ads by VPN state, refreshes the
 * protocol options and syncs the connection state.
 */
private void onServersLoaded(boolean isVpnConnected) {
    boolean noServers = prefs.reader.getString("server_list", "").equals("");
    if (!noServers) {
        try {
            JSONArray jArray = new JSONArray(prefs.reader.getString("server_list", ""));
            noServers = jArray.length() <= 0;
        } catch (JSONException e) {
            e.printStackTrace();
            noServers = true;
        }
    }

    if (noServers) {
        findViewById(R.id.BTN_TryAgain).setVisibility(View.VISIBLE);
        typewriter.setText(prefs.translate("Error"));
        findViewById(R.id.BTN_TryAgain).setOnClickListener(v -> onTryAgainClick(v));
        return;
    }

    // --- UI transitions ---
    fadeOut(splashLayout);
    applyStatusBarStyle();

    // The boolean from requestInitialization counts alongside the live VPN check when choosing
    // which native-ad flag applies.
    if ((isVpnConnected() || isVpnConnected) && prefs.reader.getBoolean("ShowIn_OpenApp_AdmobNative_VpnEnabled", false)) {
        showNativeAds();
    } else if ((!isVpnConnected() || !isVpnConnected) && prefs.reader.getBoolean("ShowIn_OpenApp_AdmobNative_VpnDisabled", false)) {
        showNativeAds();
    }

    // A splash-only VPN is stopped here unless an interstitial is on screen; the ad hide listener
    // stops it instead.
    if (showingSplash && !interstitialShowing) {
        showingSplash = false;
        stopVpn();
    }

    fadeIn(mainLayout);

    // --- Flag updates ---
    updateVpnTypeOptions();

    // --- Connection state ---
    if (isVpnConnected()) {
        setConnectedState();
    } else if (isVpnActive()) {
        setConnectingState();
    } else {
        setDisconnectedState();
    }
}

/**
 * Ends a timed disconnect. While resumed it stops and closes the dialog; while paused it leaves
 * the work to onResume. Either way the parked triple is cleared and an ad round is scheduled.
 */
private void onProgressTimeout() {
    if (lifecycleState.equals("resume")) {
        pendingDisconnect = false;
        stopVpn();
        try {
            XD_TUNNEL.getInstance().stopTunnel();
        } catch (Exception ignored) {}
        setDisconnectedState();
        disconnectDialog.dismiss();
    } else {
        pendingDisconnect = true;
    }

    pendingRunnable = null;
    pendingHandlers = new ArrayList<>();
    pendingAdKey = null;
    scheduleAllAds(0);
}
	/**
	 * Sent as "username" with every server request.
	 */
	public String getAndroidId() {return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);}
/**
 * Slides the custom toast in, from 500 px down to -100 px and then settling at 0, and hides it
 * after duration ms. Only "success" and "warning" change the icon. Skipped entirely during the
 * splash.
 */
public void showToast(final String type, final int duration, final String title, final String description) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
				if(showingSplash){
					return;
				}

                toastLayout.setEnabled(true);
				toastLayout.setVisibility(View.VISIBLE);

                ImageView icon = toastLayout.findViewById(R.id.IMG_bg);

if (type.equals("success")) {
	icon.setImageResource(R.drawable.toast_success);
} else if (type.equals("warning")) {
	icon.setImageResource(R.drawable.toast_warning);
}

				((TextView)toastLayout.findViewById(R.id.TXT_title)).setText(prefs.translate(title));
				((TextView)toastLayout.findViewById(R.id.TXT_body)).setText(prefs.translate(description));
				
				toastLayout.setTranslationY(500);
				toastLayout.animate().translationY(-100).setDuration(300).setListener(new AnimatorListenerAdapter() {
    @Override
    public void onAnimationEnd(Animator animation) {
        toastLayout.animate().translationY(0).setDuration(200).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {}
        });
    }
});

				new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
						hideToast();
                    }
                }, duration);


            }
        });
    }
/**
 * The state string changes on the calling thread; only the view update is posted to the UI thread.
 */
public void setConnectedState() {
    connectionState = "connected";
    runOnUiThread(() -> showConnectedState());
}
    /**
     * Same split as setConnectedState: the string is set now and the views are updated on the UI
     * thread.
     */
    public void setConnectingState(){
    connectionState = "connecting";
    runOnUiThread(() -> showConnectingState());
}
/**
 * Callable from service threads; the consent flow runs on the UI thread.
 */
public void requestVpnPermissionAsync(String type) {
    runOnUiThread(() -> requestVpnPermission(type));
}

	/**
	 * The state string is set now, and the view update follows on the UI thread.
	 */
	public void setDisconnectedState(){
        connectionState = "disconnected";
        runOnUiThread(() -> showDisconnectedState());
        }

/**
 * Always clears the connecting start time, so the timeout poll stops measuring, even when the
 * screen is no longer active.
 */
public void onVpnConnected() {
	connectingSince = null; // reset
	Log.e("========>", "CONNECTED");
	if (!isActive) {
		Log.e("========>", "returned");
		return;
	}
	runOnUiThread(() -> onConnectedUi());
}
/**
 * Connection closed, auth failure and unknown states all end here, stopping both tunnel paths.
 */
public void onConnectClose() {
    Log.e("----->", "onConnectClose");
    stopVpn();
    try {
        XD_TUNNEL.getInstance().stopTunnel();
    } catch (Exception ignored) {
    }
}

    /**
     * Each ping runs on its own thread because the system ping blocks until it exits.
     */
    public void startPingThread(final JSONObject configJson, final JSONObject serverData, final boolean checkPing) {
		new Thread(() -> pingHost(checkPing, configJson, serverData)).start();
	}public void startHttpPingThread(final JSONObject configJson, final JSONObject serverData,final boolean checkPing) {
        new Thread(() -> pingHttp(checkPing, configJson, serverData)).start();
	}
    /**
     * Returns early when inactive; otherwise the delayed show is scheduled on the UI thread.
     */
    public void scheduleAd(int time, String key){
    if(!isActive){
        Log.e("========>", "returned");
        return;
    }
    runOnUiThread(() -> {
        scheduleInterstitial(key, time);
    });
}
/**
 * SHA-256 over a secret prefix, the current UTC hour in the form yyyy-MM-dd'T'HH'Z', and a secret
 * suffix, written as 64 lowercase hex characters. The value therefore changes once per hour. If
 * hashing fails the activity finishes and "xxxx" is returned.
 */
public String buildSignature(){
    Date currentTime = new Date();
    DateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH'Z'", Locale.US);
    timestampFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    String timestamp = timestampFormat.format(currentTime);
    String input = prefs.crypto.getc5c3b6f1606c45e7462a4fb4babec5f1(hd.CryptoUtils.decode("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0=")) + timestamp + prefs.crypto.get4b01a51dee9e3a205824aea188bb4a02(hd.CryptoUtils.decode("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0="));
    try {
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    byte[] hash = digest.digest(input.getBytes());
    StringBuilder hexString = new StringBuilder();
    for (byte b : hash) {
        String hex = Integer.toHexString(0xff & b);
        // Pads single-digit bytes, so 0x0a becomes "0a" and every byte takes exactly two
        // characters.
        if (hex.length() == 1) {
            hexString.append('0');
        }
        hexString.append(hex);
    }
    return hexString.toString();
} catch (Exception ex) {
    finish();
}
return "xxxx";
}
/**
 * Keeps only one access dialog on screen at a time.
 */
public void showNotificationDialog(){
    if(notificationDialog!=null&&notificationDialog.isShowing()){
        return;
    }
    notificationDialog = new BottomSheetDialog(MainActivity.this, R.style.SheetDialog);
        notificationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        notificationDialog.setCancelable(true);
        notificationDialog.setContentView(R.layout.dialog_access_notification);
		notificationDialog.findViewById(R.id.bt_continue).setOnClickListener(v -> onNotificationPermissionClick(v));
			 prefs.applyFont(notificationDialog.findViewById(R.id.parent));
        notificationDialog.show();
}

    /**
     * Ignored while finishing; otherwise the checker opens on the UI thread.
     */
    public void startConnectionCheck(){
        if (isFinishing()) {
            return;
        }
        runOnUiThread(() -> showConnectionChecker());
    }
/**
 * Makes the layout visible, then animates alpha to 1 over 500 ms.
 */
public void fadeIn(LinearLayout linearLayout) {
    linearLayout.setVisibility(View.VISIBLE);
    linearLayout.animate()
            .alpha(1f)
            .setDuration(500)
            .setListener(null);
}
/**
 * Receives the country check outcome: true means allowed.
 */
public interface CountryCallback {
    void onResult(boolean result);
}
    /**
     * Tries all three placements at once. The gates in scheduleInterstitial and showInterstitialAd
     * decide which, if any, is actually shown.
     */
    public void scheduleAllAds(int delay){
        scheduleAd(delay, "Full_Ac");
        scheduleAd(delay, "Full_Bc");
        scheduleAd(delay, "Full_Dc");
        }
    /**
     * Receives whether FairBid mediation started.
     */
    public interface InitCallback {
    void onResult(boolean result);
}
	/**
	 * True if any network of type "VPN" is connected; failures count as no VPN.
	 */
	public boolean hasVpnNetwork() {
    try {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] allNetworks = connectivityManager.getAllNetworkInfo();

        for (NetworkInfo networkInfo : allNetworks) {
            if ("VPN".equalsIgnoreCase(networkInfo.getTypeName()) &&
                networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                return true;
            }
        }
        return false;

    } catch (Exception e) {
        Log.e("--->", "vpn check");
        return false;
    }
}
/**
 * In "web" mode any successful response means allowed; otherwise the body is compared against a
 * country code. Each request times out after 3 s with one retry, and every failure counts as not
 * allowed.
 */
public void checkCountry(Context context, final CountryCallback countryCallback) {
    Request<String> countryRequest;
    if (prefs.reader.getString("country_check_condition", "web").equals("web")) {
        countryRequest = new StringRequest(Request.Method.GET, prefs.reader.getString("country_check_url", "https://ipinfo.io"), response -> {
            onWebCountrySuccess(countryCallback, response);
        }, error -> {
            onWebCountryError(countryCallback, error);
        });
    } else {
        countryRequest = new StringRequest(Request.Method.GET, prefs.reader.getString("country_check_url", "https://ipinfo.io/country"), response -> {
            onCountryCodeSuccess(countryCallback, response);
        }, error -> {
            onCountryCodeError(countryCallback, error);
        });
    }
    countryRequest.setRetryPolicy(new DefaultRetryPolicy(3000, 1, 1.0F));
    requestQueue.add(countryRequest);
}
	/**
	 * Does nothing when the stored server list is missing, empty or unparseable. Otherwise it
	 * locks the button, shows "finding server", and after one second resets the try counter before
	 * loadConfig.
	 */
	public void connectToServer() {
	boolean noServers = prefs.reader.getString("server_list", "").equals("");
	if (!noServers) {
		try {
			JSONArray jArray = new JSONArray(prefs.reader.getString("server_list", ""));
			noServers = jArray.length() <= 0;
		} catch (JSONException e2) {
			e2.printStackTrace();
			noServers = true;
		}
	}
	if (!noServers) {
		findViewById(R.id.Connection_VPN_Manager).setAlpha(0.5f);
		findViewById(R.id.Connection_VPN_Manager).setEnabled(false);
		setConnectingState();
		statusText.setText(prefs.translate("finding server"));
		new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                pingRetryCount = 0;
				loadConfig();
            }
        }, 1000);
	}
}
    /**
     * && binds tighter than ||, so this is k_2.i() OR (the view model reports running AND
     * connectionState is not "running").
     */
    public boolean isVpnConnected() {
    return k_2.i() || Boolean.TRUE.equals(mainViewModel.isRunning().getValue()) && (!connectionState.equals("running"));
}
    /**
     * True if any of the three sources reports activity; used to show "connecting" when the VPN is
     * not yet connected.
     */
    public boolean isVpnActive() {
    return k_2.h() || Boolean.TRUE.equals(mainViewModel.isRunning().getValue()) || k_2.k();
}
	/**
	 * Each stop step is independent and most are wrapped so one failure does not skip the rest.
	 * The UI state is set to disconnected first.
	 */
	public void stopVpn() {
	try {getInstance().setDisconnectedState();} catch (Exception e) {}
	try {Utils.INSTANCE.stopVService(this);} catch (Exception e) {}
    kd.VpnServiceHelper.stopServices(this);
    OpenVPNService v=VpnBaseActivity.vpnService;
    if (v!=null && v.r()!=null) v.r().b(false);
}
/**
 * Vibration is routed through the UI thread because callers include service callbacks.
 */
public void vibrateOnUi() {
	runOnUiThread(()->vibrate());
}
/**
 * Launches a fresh MainActivity task and then ends the whole process with exit code 0, so nothing
 * after this call runs.
 */
public void restartApp(){
                Intent intent = new Intent(this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
                Runtime.getRuntime().exit(0);
                }
    /**
     * Symmetric decryption using a key and IV assembled from prefs.crypto parts plus fixed suffix
     * and prefix strings.
     */
    @Override
    public String decryptData(String data) {
        return hd.CryptoUtils.decrypt(prefs.crypto.get6cf9409a3d91e55057d28a9114b6747a(hd.CryptoUtils.decode("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0="))+"openvpnMainActivity", data, "thisToast"+prefs.crypto.getb65b9f0ca59ce4652474c1aa7e0f15ba(hd.CryptoUtils.decode("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0=")));
    }
    
    /**
     * SINGLE_TOP reuses an existing instance at the top of the task instead of stacking a new one.
     */
    @Override
    public Intent getLaunchIntent() {
    Intent intent = new Intent();
    intent.setClassName(getPackageName(), MainActivity.class.getName());
    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    return intent;
}
	/**
	 * Code 124 is the store update flow: a cancelled required update or a failed one starts the
	 * update check again. Independently, a successful VPN consent with code 70 starts the profile
	 * through j_2.f and code 71 starts the proxy service. requestVpnPermission also calls this
	 * directly when consent already exists.
	 */
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 124) {
        if (resultCode != Activity.RESULT_OK) {
			if (resultCode == Activity.RESULT_CANCELED) {
				Toast.makeText(getApplicationContext(), "Please Update to latest version", Toast.LENGTH_LONG).show();

				if (updateRequired) {
					checkAppUpdate();
				}

			} else {
				Toast.makeText(getApplicationContext(), "Update Failed! Result Code: " + resultCode, Toast.LENGTH_LONG).show();
				checkAppUpdate();

			}
		} else {
			Toast.makeText(getApplicationContext(), "Update success! Result Code: " + resultCode, Toast.LENGTH_LONG).show();
		}
		}
		
		
		 	// This runs for every OK result, including code 124, which falls into the default
		 	// case.
		 	if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {

                case 70: {
                    // Open VPN Profile
                    j_2.f(getProfile(), this);
                    break;
                }

                case 71: {
                    Utils.INSTANCE.startVServiceFromToggle(this);
                    break;
                }

                default:
                    break;
            }
        }
		
    }
    /**
     * The first press arms a 2 s window; a second press inside it finishes the activity.
     */
    @Override
    public void onBackPressed() {
            if (backPressed) {
	                finish();
	            } else {
	                backPressed = true;
	                Toast.makeText(this, "click back again to exit", Toast.LENGTH_SHORT).show();
	                new Handler(Looper.getMainLooper()).postDelayed(() -> resetBackPressed(), 2000);
	            }
            }
     /**
      * Sets up the window, prefs and the first-run language, then clears any stale connection and
      * wires views and listeners. Without a network it stops after showing a retry dialog, leaving
      * the rest unset. Otherwise the country check starts the splash chain, followed by the update
      * check, the rules dialog and the ad listeners.
      */
     @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupWindow();

        setContentView(R.layout.activity_main);
		getWindow().addFlags(WindowManager.LayoutParams. FLAG_KEEP_SCREEN_ON);
		        isActive=true;
        instance=MainActivity.this;

        prefs = new AppPrefs(this);
        id.ActivityRegistry.register(this);
        		// Runs once per install. A Persian-language device gets "fa" and every other
        		// device gets "en".
        		if(!prefs.reader.getBoolean("first_open_language_setup",false)){
			prefs.editor.putBoolean("first_open_language_setup", true).apply();
			String deviceLang;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				deviceLang = Resources.getSystem().getConfiguration().getLocales().get(0).getLanguage();
			} else {
				deviceLang = Resources.getSystem().getConfiguration().locale.getLanguage();
			}
			if (deviceLang.toLowerCase(Locale.ROOT).equals("fa") || deviceLang.toLowerCase(Locale.ROOT).equals("ir") || deviceLang.toLowerCase(Locale.ROOT).equals("iran") || deviceLang.toLowerCase(Locale.ROOT).equals("persian") || deviceLang.equals("فارسی") || deviceLang.equals("ایران")) {
				prefs.editor.putString("lang", "fa").apply();
			} else {
				prefs.editor.putString("lang", "en").apply();
			}
		}

        mainViewModel = new MainViewModel(getApplication());
        mainViewModel.startListenBroadcast();
        // These values feed the "version" field of every request and the update threshold in
        // startUpdateFlow.
        appVersion = 276;
        appPackage = "net.spaider.vpn";
        requestQueue = Volley.newRequestQueue(this);
        // If k_2.l() reports a state left over, both tunnel paths are stopped before the UI is
        // built.
        if (k_2.l()) {
        stopVpn();
                                try {XD_TUNNEL.getInstance().stopTunnel();} catch (Exception ignored) {}
                                }
                                pendingDisconnect=false;
                                // Counts app opens; the opening-message check in
                                // requestInitialization uses it.
                                prefs.editor.putInt("open_main_app", prefs.reader.getInt("open_main_app", 0) + 1).apply();
		
        domains = new String[] {"7Q+8WfmHaJxTscI/DYlk4V2iw8sv/S5sVpOh45fFmhQ=","Qmi7HdsFIzs9RWRXeDOYJTS/W/jQWxKlS74bBrrIOKg=","7Q+8WfmHaJxTscI/DYlk4V2iw8sv/S5sVpOh45fFmhQ=","Qmi7HdsFIzs9RWRXeDOYJTS/W/jQWxKlS74bBrrIOKg="};
        vpnDomains = new String[] {"Qmi7HdsFIzs9RWRXeDOYJTS/W/jQWxKlS74bBrrIOKg=","7Q+8WfmHaJxTscI/DYlk4V2iw8sv/S5sVpOh45fFmhQ=","Qmi7HdsFIzs9RWRXeDOYJTS/W/jQWxKlS74bBrrIOKg=","7Q+8WfmHaJxTscI/DYlk4V2iw8sv/S5sVpOh45fFmhQ="};
        if (!prefs.reader.getString("lang_content", "").equals("")) {
	        	try {prefs.loadLanguage(new JSONObject(prefs.reader.getString("lang_content", "")));} catch (JSONException e) {e.printStackTrace();}
	        	prefs.applyFont(findViewById(R.id.parent));
	        	}
                splashLayout = findViewById(R.id.linear_splash);
                mainLayout = findViewById(R.id.linear_main);
            statusText = findViewById(R.id.TXT_ping_details);
        splashProgress = findViewById(R.id.custom_progressbar);
            typewriter = findViewById(R.id.TXT_circleView);
            typewriter.setCharacterDelay(300);

            disconnectIcon = findViewById(R.id.IMG_BT_N_disconnect_vpn);
            connectIcon = findViewById(R.id.IMG_BT_N_connect_vpn);
            connectingIcon = findViewById(R.id.IMG_BT_N_connecting_vpn);
            iconRotation.setDuration(1000);
            iconRotation.setRepeatCount(Animation.INFINITE);

					// Everything below is skipped when no network is up, so vpnTypeGroup,
					// toastLayout and the listeners stay unset until a retry restarts the screen.
					if(!hasNetwork()){
					BottomSheetDialog noNetworkDialog = new BottomSheetDialog(this, R.style.SheetDialog);
					noNetworkDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					noNetworkDialog.setContentView(R.layout.dialog_wifi_not_found);
					noNetworkDialog.setCancelable(false);
					noNetworkDialog.findViewById(R.id.BTN_RetryVpn).setOnClickListener(v -> onRetryClick(noNetworkDialog, v));
					prefs.applyFont(noNetworkDialog.findViewById(R.id.parent));
					noNetworkDialog.show();

					return;
					}
					vpnTypeGroup = findViewById(R.id.Choose_VpnType);
					if (prefs.reader.getString("VpnType", "xd_sh").equals("xd_sh")){
                            vpnTypeGroup.check(R.id.XD_SH_RadioBtn);} else if (prefs.reader.getString("VpnType", "xd_sh").equals("xd_ray")){vpnTypeGroup.check(R.id.XD_RAY_RadioBtn);} else{ vpnTypeGroup.check(R.id.XD_TUNNEL_RadioBtn);}
					vpnType = prefs.reader.getString("VpnType", "xd_sh");
                    // A protocol change is accepted only while nothing is running or connecting.
                    // Otherwise the group is reset to the stored type with a warning toast.
                    vpnTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
                            @Override
                            public void onCheckedChanged(RadioGroup group, int checkedId) {
                                if (!isVpnActive() && !isVpnConnected() && !k_2.j()) {
                                    prefs.editor.putString("VpnType", getSelectedVpnType(group).toLowerCase()).apply();
                                    vpnType = prefs.reader.getString("VpnType", "xd_sh");
                                } else {
                                    Toast.makeText(getApplicationContext(), prefs.translate("Disconnect VPN and Try Again"), Toast.LENGTH_LONG).show();
                                    if (prefs.reader.getString("VpnType", "xd_sh").equals("xd_sh"))
							vpnTypeGroup.check(R.id.XD_SH_RadioBtn);
							else if(prefs.reader.getString("VpnType", "xd_sh").equals("xd_ray"))
                                vpnTypeGroup.check(R.id.XD_RAY_RadioBtn);
                                else vpnTypeGroup.check(R.id.XD_TUNNEL_RadioBtn);
                            }
                            }
					});


            toastLayout = findViewById(R.id.xd_toast);
    		toastLayout.setOnClickListener(v -> onToastClick(v));
            findViewById(R.id.Connection_VPN_Manager).setOnClickListener(v ->{
                onConnectButtonClick(v);});
                	// Maps the service's state callbacks onto this screen: closed, auth-failed and
                	// unknown all stop the VPN, and connecting only updates the state when it
                	// changed.
                	setConnectionListener(new VpnBaseActivity.ConnectionListener() {
			               @Override
			               public void onConnectionClosed() {
			               	Log.e("----->","onConnectClose");
			               	onConnectClose();
			               }

			               @Override
			               public void onAuthFailed() {
			               	Log.e("----->","onAuthFailed");
			               	onConnectClose();
			               }

			               @Override
			               public void onConnected() {
			               	onVpnConnected();
			               }
			       
			               @Override
			               public void onNoNetwork() {
			               
			               }

			               @Override
			               public void onUnknown() {
			               	Log.e("----->","onUnknown");
			               	onConnectClose();
			               }

                           @Override
                           public void onConnecting() {
                if (!connectionState.equals("connecting")) {
                    setConnectingState();
                }
                           }

			               
			               @Override
			               public void onPaused() {
			               	
			               }
                       }); 
    		findViewById(R.id.linearLayout_close_ads_custom).setOnClickListener(v -> hideCustomAds(v));
    		findViewById(R.id.linearLayoutLanguage).setOnClickListener(v -> onLanguageClick(v));
    		findViewById(R.id.linearMenu).setOnClickListener(v -> onMenuClick(v));
    		// Sets up the request client used for initialize and err_ip calls, with 5 s connect,
    		// read and write timeouts. It must be ready before the country callback starts
    		// initialize.
    		e5.a_2.a(this, new OkHttpClient().newBuilder().connectTimeout(5L, TimeUnit.SECONDS).readTimeout(5L, TimeUnit.SECONDS).writeTimeout(5L, TimeUnit.SECONDS).build());
    		// The country result starts the splash chain through onCountryChecked.
    		checkCountry(this, result -> {
                onCountryChecked(result);
            });
    		appUpdateManager = AppUpdateManagerFactory.create(getApplicationContext());
             checkAppUpdate();
    		showRulesDialog();
	                    // Shows a rewarded ad as soon as one is available, then updates the reward
	                    // dialog: an earned reward switches it to a success state, while
	                    // unavailable, failed or unearned ads re-enable the button with a "Try
	                    // Again" label.
	                    Rewarded.setRewardedListener(new RewardedListener() {
	                        @Override
	                        public void onAvailable(@NonNull String placementId) {
								if (!isActive) {
									return;
								}

								Log.e("=======>","onAvailable");
								if(debugMode){
	                        		Toast.makeText(getApplicationContext(), "+++> FairBid reward onAvailable", Toast.LENGTH_SHORT).show();
	                        					                        }
	                        	Rewarded.show(prefs.reader.getString("FairBidUnitId_reward","null"), MainActivity.this);
								Toast.makeText(getApplicationContext(), prefs.translate("Wait until Ads are finished"), Toast.LENGTH_LONG).show();
	                        	// Cancels the reward-loading timeout so checkRewardTimeout does
	                        	// not close the dialog while the ad plays.
	                        	rewardHandler.removeCallbacksAndMessages(null);
	                        	
	                        	if (rewardDialog != null && rewardDialog.isShowing()){
	                        	rewardDialog.findViewById(R.id.custom_progressbar).setVisibility(View.GONE);
	                        }
	                        }

	                        @Override
	                        public void onUnavailable(@NonNull String placementId) {
								if (!isActive) {
									return;
								}

								if(debugMode){
	                        		Toast.makeText(getApplicationContext(), "+++> FairBid reward onUnavailable", Toast.LENGTH_SHORT).show();
	                        					                        }
	                        	rewardHandler.removeCallbacksAndMessages(null);
								Log.e("=======>","onUnavailable");
								if (rewardDialog != null && rewardDialog.isShowing()) {
	                        		rewardButton.setEnabled(true);
	                        		rewardButton.setAlpha(1);
	                        		rewardButton.setText(prefs.translate("Try Again"));
	                        		rewardTitle.setText(prefs.translate("Ads Not Found - Try Again"));
	                        	rewardDialog.findViewById(R.id.custom_progressbar).setVisibility(View.GONE);
	                        }
	                        }

	                        @Override
	                        public void onRequestStart(@NonNull String placementId, @NonNull String requestId) {
							}

	                        @Override
	                        public void onShow(@NonNull String placementId, @NonNull ImpressionData impressionData) {
							Log.e("=======>","onShow");
	                        }

	                        @Override
	                        public void onShowFailure(@NonNull String placementId, @NonNull ImpressionData impressionData) {
								Log.e("=======>","onShowFailure");
								if (!isActive) {
									return;
								}

								if (rewardDialog != null && rewardDialog.isShowing()) {
	                        		rewardButton.setEnabled(true);
	                        		rewardButton.setAlpha(1);
	                        		rewardButton.setText(prefs.translate("Try Again"));
	                        		rewardTitle.setText(prefs.translate("Ads Not Found - Try Again"));
	                        }
	                        }

	                        @Override
	                        public void onClick(@NonNull String placementId) {
	                        }

	                        @Override
	                        public void onHide(@NonNull String placementId) {
	                        	Log.e("=======>","onHide");
	                        }

	                        @Override
	                        public void onCompletion(@NonNull String placementId, boolean userRewarded) {
		                        if (!isActive) {
			                        return;
		                        }

		                        if (userRewarded) {
	                            Log.e("=======>","onCompletion");
	                        	Toast.makeText(getApplicationContext(), prefs.translate("SUCCESS - Your Speed Increased"), Toast.LENGTH_LONG).show();
	                                if (rewardDialog != null && rewardDialog.isShowing()) {
	                       				             
	                       			             rewardButton.setVisibility(View.GONE);
	                       			             rewardDialog.setCancelable(true);
	                       			             ((Button)rewardDialog.findViewById(R.id.bt_no)).setText(prefs.translate("Close"));
	                       			             rewardTitle.setText(prefs.translate("SUCCESS - Your Speed Increased"));
	                       			             rewardStatusIcon.setImageResource(R.drawable.tick);
	                       		                	}
	                            } else {
	                        		rewardButton.setEnabled(true);
	                        		rewardButton.setAlpha(1);
	                        		rewardButton.setText(prefs.translate("Try Again"));
	                        		rewardTitle.setText(prefs.translate("Error - You must wait until end ADS"));
	                        		rewardStatusIcon.setImageResource(R.drawable.disconnect_icon_alert);
	                                Toast.makeText(getApplicationContext(), prefs.translate("Error - You must wait until end ADS"), Toast.LENGTH_LONG).show();
	                            }
	                        }
	                    });

		                    // Drives the interstitial cycle. onAvailable and onShow both run an ad
		                    // round and, when a progress wait is parked, push the bar to 100% and
		                    // fire the parked step 2 s later. Hiding or failing to show clears the
		                    // showing flag and stops a splash-only VPN.
		                    Interstitial.setInterstitialListener(new InterstitialListener() {
	                    @Override
	                    public void onRequestStart(@NonNull String placementId, @NonNull String requestId) {
							Log.e("------>","FairBid onRequestStart");
						}

						@Override
	                    public void onAvailable(@NonNull String placementId) {Log.e("------>","FairBid onAvailable");

						if(debugMode){
                        		Toast.makeText(getApplicationContext(), "+++> FairBid interstitial onAvailable", Toast.LENGTH_SHORT).show();
                        					                        }

						Log.e("==============>",pendingRunnable+ " | "+pendingHandlers+" | "+pendingAdKey);

                            // The requested ad is shown through the normal gates by this round.
                            scheduleAllAds(0);

                            if (pendingRunnable != null && pendingHandlers.size()>0 && pendingAdKey!=null) {
                                progressActive = false;
                                scheduleResumeAfterAd();
                            }
                            }

	                    @Override
	                    public void onUnavailable(@NonNull String placementId) {
							Log.e("------>","FairBid onUnavailable");if(debugMode){
                        		Toast.makeText(getApplicationContext(), "+++> FairBid interstitial onUnavailable", Toast.LENGTH_SHORT).show();
                        					                        }
							}
						@Override
	                    public void onClick(@NonNull String placementId) {
							Log.e("------>","FairBid onClick");
						}

	                    @Override
	                    public void onShow(@NonNull String placementId, @NonNull ImpressionData impressionData) {Log.e("------>","FairBid onClick");
	                    	interstitialShowing=true;Log.e("==============>",pendingRunnable+ " | "+pendingHandlers+" | "+pendingAdKey);

                            scheduleAllAds(0);

                            if (pendingRunnable != null && pendingHandlers.size()>0 && pendingAdKey!=null) {
                                progressActive = false;
                                scheduleResumeAfterAd();
                            }
                            }

	                    @Override
	                    public void onHide(@NonNull String placementId) {Log.e("------>","FairBid onHide");
	                    	
	                    	interstitialShowing=false;
	                    	if(showingSplash){
	                    		showingSplash = false;
                                stopVpn();
                            }
                            }

	                    @Override
	                    public void onShowFailure(@NonNull String placementId, @NonNull ImpressionData impressionData) {Log.e("------>","FairBid onShowFailure");
	                    	interstitialShowing=false;
	                    	if(showingSplash){
	                    		showingSplash = false;
                                stopVpn();
                            }
                            }
					});

    }
/**
 * Marks the screen paused, then applies four independent rules. An open connection checker without
 * an ad aborts the attempt. A connect in progress after the second open is stopped. A splash-only
 * VPN ends the whole process. A disconnected state posts the disconnected notification. Ads and
 * permission screens are exempt where the flags say so.
 */
@Override
	protected void onPause() {
	        super.onPause();

	        lifecycleState="pause";
                
                if (connectionDialog != null && connectionDialog.isShowing()) {
                    Log.e("------>",interstitialShowing+"::::");
                    if(!interstitialShowing){
                        stopVpn();
                                    try {XD_TUNNEL.getInstance().stopTunnel();} catch (Exception ignored) {}
                                    try {connectionDialog.dismiss();} catch (Exception ignored) {}
                        dismissXdToast();
                    }

				}

                if (connectionState.equals("connecting") && prefs.reader.getInt("open_app", 0)>2){
	                stopVpn();
	                try {XD_TUNNEL.getInstance().stopTunnel();} catch (Exception ignored) {}
	            }

	            if(showingSplash && !interstitialShowing && !permissionRequested){
	                stopVpn();
	                try {XD_TUNNEL.getInstance().stopTunnel();} catch (Exception ignored) {}
	                // Ends the process outright when the user leaves during a splash VPN that no
	                // ad or permission screen explains.
	                Runtime.getRuntime().exit(0);
	            }
				 
                 if(!isVpnConnected() && !permissionRequested){
                       try{
                       VpnBaseActivity.vpnService.D(prefs.translate("title notification disconnected"), prefs.translate("body notification disconnected"), this);
                    }catch (Exception e) { Log.e("888888>",e+":"); }
                    }
        }
/**
 * Only request 112 is tracked. A grant resets the denial count; anything else increments it, which
 * onNotificationPermissionClick reads.
 */
@Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 112) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                prefs.editor.putInt("deny_POST_NOTIFICATIONS", 0).apply();
            } else {
                prefs.editor.putInt("deny_POST_NOTIFICATIONS", prefs.reader.getInt("deny_POST_NOTIFICATIONS", 0) + 1).apply();
            }
        }
    }
/**
 * Completes a disconnect deferred while paused, then syncs the state from the live VPN checks.
 * Every tenth resume restarts the app.
 */
@Override
	protected void onResume() {
	        super.onResume();
	        isActive=true;
	Log.e("========>", "onResume");
            lifecycleState="resume";
            if (pendingDisconnect) {
                pendingDisconnect = false;
                stopVpn();
                try {
                    XD_TUNNEL.getInstance().stopTunnel();
                } catch (Exception ignored) {
                }
                setDisconnectedState();
                disconnectDialog.dismiss();
                scheduleAllAds(0);
        }

            if (isVpnConnected()) {
                setConnectedState();
                } else if (isVpnActive()) {
                setConnectingState();
                } else {
                setDisconnectedState();
                }
                            resumeCount++;
                            if (resumeCount >= maxResumeCount) {
                                restartApp();
                            }
        }
/**
 * Clears isActive first, so late ad and VPN callbacks stop acting, then detaches from the service
 * and closes any open dialogs.
 */
@Override
	protected void onDestroy() {
            isActive=false;
            lifecycleState="pause";
            Log.e("========>", "onDestroy");
            id.ActivityRegistry.unregister(this);
	        detachVpnService();
             try {
                if (connectionDialog != null && connectionDialog.isShowing()) {
                    connectionDialog.dismiss();
                }
            } catch (Exception ignored) { }

            try {
                if (disconnectDialog != null && disconnectDialog.isShowing()) {
                    disconnectDialog.dismiss();
                }
            } catch (Exception ignored) { }
            try{
                pendingRunnable = null;
            pendingHandlers = new ArrayList<>();
    pendingAdKey = null;
    }catch(Exception e){}
super.onDestroy();
    }
}
