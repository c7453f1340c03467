package v2ray.ang.service;

import android.content.Intent;
import android.net.VpnService;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Stand-in for v2rayNG's VPN service (the Xray core is an engine, not rebuilt here): a start tries
 * a TCP connect to the server and broadcasts running or failed; a stop broadcasts stopped.
 */
public class V2RayVpnService extends VpnService {
    public static final String ACTION_STOP = "v2ray.ang.action.STOP";
    public static final String ACTION_STATE = "v2ray.ang.action.STATE";
    public static final String EXTRA_STATE = "state", EXTRA_HOST = "host", EXTRA_PORT = "port";
    public static final String STATE_RUNNING = "running", STATE_FAILED = "failed", STATE_STOPPED = "stopped";
    private volatile int attempt;
    private volatile boolean running;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            return START_NOT_STICKY;
        }
        if (ACTION_STOP.equals(intent.getAction())) {
            attempt++;
            if (running) {
                running = false;
                broadcast(STATE_STOPPED);
            }
            stopSelf();
            return START_NOT_STICKY;
        }
        int current = ++attempt;
        String host = intent.getStringExtra(EXTRA_HOST);
        int port = intent.getIntExtra(EXTRA_PORT, 0);
        // No tun interface is established and no traffic is routed, unlike in v2rayNG; this TCP
        // probe stands in for the whole start.
        new Thread(() -> {
            boolean answered;
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(host, port), 5000);
                answered = true;
            } catch (IOException | IllegalArgumentException e) {
                answered = false;
            }
            if (current == attempt) {
                running = answered;
                broadcast(answered ? STATE_RUNNING : STATE_FAILED);
            }
        }).start();
        return START_NOT_STICKY;
    }

    private void broadcast(String state) {
        sendBroadcast(new Intent(ACTION_STATE).setPackage(getPackageName()).putExtra(EXTRA_STATE, state));
    }
}
