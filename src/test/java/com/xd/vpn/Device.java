/*
 * Test harness standing in for what the host device provides. It runs the app's services by hand,
 * fakes the Wi-Fi and VPN networks, turns a process exit into an error, and moves the main
 * looper's clock in steps. The constructor resets shared state, starts Backend and wires
 * OpenVPNService's binder, so the bind and the starts use one instance. run moves the app's clock
 * and delivers started services. await waits in real time without moving the clock, and runUntil
 * mixes the two. OpenVPN state changes and V2Ray broadcasts raise or drop the fake VPN network,
 * which is what the app sees as connected.
 */
package com.xd.vpn;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import backend.Backend;

import com.squareup.picasso.PicassoProvider;

import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.k_2;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowVpnService;

import v2ray.ang.service.V2RayVpnService;

/**
 * The device's part, which the app leaves to the host: content providers, the services the app
 * starts and binds, the VPN network an engine brings up, and time passing.
 */
public class Device {
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * One controller per service class, created lazily by service(), so repeated starts reach the
     * same instance.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Distinct ids keep the Wi-Fi and VPN networks apart in the shadow connectivity manager.
     */
    private final Network wifi = ShadowNetwork.newInstance(1), vpn = ShadowNetwork.newInstance(2);
    public ActivityController<MainActivity> controller;
    /**
     * The latest Device. The engine-state listener is added only once, and it reads this field
     * each time it runs, so later tests receive the updates.
     */
    private static Device current;
    /** Services whose starts the device leaves waiting, as a slow engine would. */
    public final java.util.Set<Class<?>> held = new java.util.HashSet<>();

    static {
        // The app ends its process to restart (restartApp): here that ends the test instead, with
        // an error that the app's own catch blocks can't take, as nothing runs on after an exit.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                // Only an exit with MainActivity on the call stack is stopped, so exits from
                // elsewhere go through the normal check.
                if (StackWalker.getInstance().walk(frames -> frames.anyMatch(frame -> frame.getClassName().equals(MainActivity.class.getName())))) {
                    // ProcessExit extends Error, so the app's catch (Exception) blocks cannot
                    // swallow it and the test sees the exit.
                    throw new ProcessExit();
                }
            }
        });
    }

    /** The app's process ending. */
    public static class ProcessExit extends Error {
    }

    /** A fresh install, with the backend stand-in running and the country check pointed at it. */
    public Device() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        Backend.start();
        k_2.H("NOPROCESS", "", 0, k_2.c_2.LEVEL_NOTCONNECTED);
        // A fixed ANDROID_ID, so the app sends the same device id in every run.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        // Stored before launch, so the app's first country check already goes to the backend.
        app.getSharedPreferences(AppPrefs.FILE, Context.MODE_PRIVATE).edit().putString("country_check_url", Backend.BASE + "/country").apply();
        // The shadow's networks and the static type map both outlive a test, so both are cleared
        // before Wi-Fi is added back.
        shadowOf(app.getSystemService(ConnectivityManager.class)).clearAllNetworks();
        networkInfos().clear();
        network(wifi, ConnectivityManager.TYPE_WIFI, "WIFI", true);
        Robolectric.setupContentProvider(PicassoProvider.class, "net.spaider.vpn.com.squareup.picasso");
        OpenVPNService openVpn = (OpenVPNService) service(OpenVPNService.class);
        // The binder from the instance that service() created is what bindService hands out, so
        // VpnBaseActivity binds the same OpenVPNService that startServices drives.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OpenVPNService.class), openVpn.onBind(new Intent(OpenVPNService.START_SERVICE)));
        if (current == null) {
            // The listener is added once, because the engine's listener list outlives a test. It
            // posts to the main looper, where CONNECTED raises the VPN network and any other level
            // drops it.
            k_2.addStateListener((state, message, resId, level) -> new Handler(Looper.getMainLooper()).post(() -> current.vpnNetwork(level == k_2.c_2.LEVEL_CONNECTED)));
        }
        current = this;
        app.registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // V2Ray's running state raises the VPN network, and any other state drops it.
                vpnNetwork(V2RayVpnService.STATE_RUNNING.equals(intent.getStringExtra(V2RayVpnService.EXTRA_STATE)));
            }
        }, new IntentFilter(V2RayVpnService.ACTION_STATE), Context.RECEIVER_NOT_EXPORTED);
    }

    /** The user's consent to VPN connections, which VpnService.prepare asks for. */
    public Device grantVpnConsent() {
        // A null prepare result is VpnService.prepare's way of saying consent is already given, so
        // no consent activity starts.
        ShadowVpnService.setPrepareResult(null);
        return this;
    }

    public Device grantNotifications() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        return this;
    }

    /** Opens the app from its launcher. */
    public MainActivity launch() {
        // Animator durations off, as the device's developer setting makes them: running frames
        // would move the app's clock. ActivityController.visible() idles the looper, so the window
        // is shown directly.
        android.animation.ValueAnimator.setDurationScale(0);
        controller = Robolectric.buildActivity(MainActivity.class).create().start().postCreate(null).resume().postResume();
        // makeVisible needs the decor view in mDecor to add the window; it is called directly
        // rather than through visible(), which would idle the looper.
        ReflectionHelpers.setField(controller.get(), "mDecor", controller.get().getWindow().getDecorView());
        ReflectionHelpers.callInstanceMethod(controller.get(), "makeVisible");

        return controller.get();
    }

    /** Lets the given time pass on the app's clock, answering network calls and started services as they come. */
    public void run(Duration time) throws InterruptedException {
        // 100 ms steps with 4 ms of real sleep between them, so backend threads can answer. For
        // example, 2 s becomes 20 steps and about 80 ms of real time.
        for (long passed = 0; passed < time.toMillis(); passed += 100) {
            Thread.sleep(4);
            startServices();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // A last pass picks up services started during the final step.
        startServices();
    }

    /** Opens the app as a user who accepted the rules and answered the ads question, past its splash. */
    public MainActivity openMainScreen() throws InterruptedException {
        // Both flags are set before launch, so neither the rules screen nor the ads question
        // appears.
        app.getSharedPreferences(AppPrefs.FILE, 0).edit().putBoolean("accept_rules", true).putBoolean("ads_consent", true).apply();
        MainActivity activity = launch();
        // The server list comes from the backend in real time; the 20 s after it let the splash
        // finish on the app clock.
        await(() -> activity.prefs.reader.contains("server_list"));
        run(Duration.ofSeconds(20));
        return activity;
    }

    /** Taps connect, waits for the engine and then for the connection-check sheet to close. */
    public void connect(MainActivity activity) throws InterruptedException {
        activity.findViewById(net.spaider.vpn.R.id.Connection_VPN_Manager).performClick();
        run(Duration.ofSeconds(2));
        await(() -> activity.isVpnConnected());
        // The finished check raises open_app, so waiting for it to grow past this value means the
        // sheet is done.
        int count = activity.prefs.reader.getInt("open_app", 0);
        run(Duration.ofSeconds(15));
        runUntil(() -> activity.prefs.reader.getInt("open_app", 0) > count);
    }

    /** Lets the app's time pass until the condition holds, giving the network real time as well. */
    public void runUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // At most 100 rounds of 100 ms real sleep plus 500 ms on the app clock: up to 10 s of real
        // time and 50 s on the clock.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            run(Duration.ofMillis(500));
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("not reached in time");
        }
    }

    /** The showing sheet that holds a view of that id, or null. */
    public static Dialog sheetWith(int id) {
        // getShownDialogs also lists dialogs that have since been dismissed, hence the isShowing
        // check.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(id) != null) {
                return dialog;
            }
        }
        return null;
    }

    /** Touches the middle of the sheet's text, as a finger would. */
    public void tap(Dialog sheet, String text) {
        // Idling first lets layout finish, so the measured positions and sizes are real.
        shadowOf(Looper.getMainLooper()).idle();
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        sheet.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        View view = found.get(0);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The touch point is the view's centre: a view at (40, 100) that is 200 × 60 is touched at
        // (140, 130).
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // DOWN and then UP at the same point and time make the view take a click.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Closes the app, so that nothing of it outlives the test. */
    public void close() {
        // Skipped when there is no activity or it is already destroyed, so a test that destroyed
        // it itself does not fail here.
        if (controller != null && !controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    /** Waits, in real time and without the app's clock moving, for the network's answers. */
    public void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // At most 500 × 20 ms, so 10 s of real time. Idling runs only the tasks already due, so
        // the app's clock does not move.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            startServices();
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("not reached in time");
        }
    }

    private void startServices() {
        shadowOf(Looper.getMainLooper()).idle();
        // Drains the queue of started services. Each start reaches the cached instance unless its
        // class is held, and the looper is idled after each start, so the work it posts runs
        // before the next one.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            try {
                Class<?> type = Class.forName(intent.getComponent().getClassName());
                if (!held.contains(type)) {
                    service(type).onStartCommand(intent, 0, 1);
                }
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The loop works on a copy because entries are removed inside it. A service that stopped
        // itself is destroyed and dropped, so its next start builds a fresh one. OpenVPNService is
        // kept because its binder stays bound for the Device's whole life.
        for (Map.Entry<Class<?>, ServiceController<? extends Service>> entry : Map.copyOf(services).entrySet()) {
            if (shadowOf(entry.getValue().get()).isStoppedBySelf() && entry.getKey() != OpenVPNService.class) {
                entry.getValue().destroy();
                services.remove(entry.getKey());
            }
        }
    }

    @SuppressWarnings("unchecked")
    private Service service(Class<?> type) {
        return services.computeIfAbsent(type, t -> Robolectric.buildService((Class<Service>) t).create()).get();
    }

    private void vpnNetwork(boolean up) {
        network(vpn, ConnectivityManager.TYPE_VPN, "VPN", up);
    }

    /** Brings a network of the type up or takes it down. */
    public void network(Network network, int type, String name, boolean up) {
        ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
        if (up) {
            NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
            // With mTypeName set, getTypeName returns the given name, such as "VPN".
            ReflectionHelpers.setField(info, "mTypeName", name);
            shadowOf(manager).addNetwork(network, info);
            // getAllNetworkInfo reads this map, so it is kept in step with the shadow's network
            // list.
            networkInfos().put(type, info);
        } else {
            shadowOf(manager).removeNetwork(network);
            networkInfos().remove(type);
        }
    }

    /** The networks getAllNetworkInfo lists, by type. */
    private static Map<Integer, NetworkInfo> networkInfos() {
        // A static field of the shadow class, read by reflection, so it lives across tests until
        // the constructor clears it.
        return ReflectionHelpers.getStaticField(ShadowConnectivityManager.class, "networkTypeToNetworkInfo");
    }

    public void noNetwork() {
        // Only Wi-Fi goes down; a VPN network that is up stays up.
        network(wifi, ConnectivityManager.TYPE_WIFI, "WIFI", false);
    }
}
