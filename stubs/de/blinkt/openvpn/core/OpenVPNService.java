package de.blinkt.openvpn.core;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.IBinder;

import de.blinkt.openvpn.VpnProfile;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Stand-in for ics-openvpn's service (the openvpn binary is an engine, not rebuilt here): a start
 * reports LEVEL_START, then tries a TCP connect to the profile's remote: answered is
 * LEVEL_CONNECTED, else LEVEL_NOTCONNECTED.
 */
public class OpenVPNService extends VpnService {
    public static final String START_SERVICE = "de.blinkt.openvpn.START_SERVICE";
    public static final String EXTRA_PROFILE = "de.blinkt.openvpn.PROFILE";
    /** What the notification opens. */
    public static Intent notificationIntent;
    private volatile int attempt;
    private volatile boolean running;

    public class LocalBinder extends Binder {
        public OpenVPNService getService() {
            return OpenVPNService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return START_SERVICE.equals(intent.getAction()) ? new LocalBinder() : super.onBind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        VpnProfile profile = intent == null ? null : (VpnProfile) intent.getSerializableExtra(EXTRA_PROFILE);
        if (profile == null) {
            return START_NOT_STICKY;
        }
        int current = ++attempt;
        running = true;
        k_2.H("START", "", 0, k_2.c_2.LEVEL_START);
        // No tun interface is built through VpnService.Builder here, so device traffic is never
        // routed as ics-openvpn routes it; this TCP probe is the only network step, whatever
        // protocol the config names.
        new Thread(() -> {
            boolean answered;
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(profile.remoteHost, profile.remotePort), 5000);
                answered = true;
            } catch (IOException | IllegalArgumentException e) {
                answered = false;
            }
            if (current == attempt && running) {
                running = answered;
                k_2.H(answered ? "CONNECTED" : "NOPROCESS", "", 0, answered ? k_2.c_2.LEVEL_CONNECTED : k_2.c_2.LEVEL_NOTCONNECTED);
            }
        }).start();
        return START_NOT_STICKY;
    }

    /** The management handle. */
    public OpenVPNService r() {
        return this;
    }

    /** Stops the connection. */
    public boolean b(boolean replaceConnection) {
        if (!running) {
            return false;
        }
        running = false;
        attempt++;
        k_2.H("NOPROCESS", "", 0, k_2.c_2.LEVEL_NOTCONNECTED);
        stopSelf();
        return true;
    }

    /** Shows the texts in the service's notification. */
    public void D(String title, String body, Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel("openvpn_bg", "VPN", NotificationManager.IMPORTANCE_LOW));
        Notification.Builder builder = new Notification.Builder(context, "openvpn_bg")
                .setContentTitle(title).setContentText(body).setSmallIcon(android.R.drawable.ic_lock_lock);
        if (notificationIntent != null) {
            builder.setContentIntent(PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE));
        }
        manager.notify(1, builder.build());
    }
}
