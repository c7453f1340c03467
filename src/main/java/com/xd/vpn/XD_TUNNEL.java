/*
 * Runs as a started service that keeps a static handle to itself, set in onCreate and cleared in
 * onDestroy. A start whose action extra is "start" passes which_vpn to MainActivity's
 * requestVpnPermissionAsync, and the activity goes on from there. Binding is not supported.
 */
package com.xd.vpn;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The tunnel service. A start hands on to the engine that which_vpn names (openvpn or rayvpn).
 */
public class XD_TUNNEL extends Service {
    private static XD_TUNNEL instance;

    public static XD_TUNNEL getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or any other action does nothing beyond the return below.
        if (intent != null && "start".equals(intent.getStringExtra("action"))) {
            MainActivity.getInstance().requestVpnPermissionAsync(intent.getStringExtra("which_vpn"));
        }
        // START_NOT_STICKY: if the process is killed, the system does not restart the service.
        return START_NOT_STICKY;
    }

    public void stopTunnel() {
        stopSelf();
    }

    @Override
    public void onDestroy() {
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
