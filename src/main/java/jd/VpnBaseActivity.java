/*
 * Base activity for both VPN engines. onCreate binds OpenVPNService, listens to OpenVPN state
 * changes through k_2, and registers for V2Ray state broadcasts. Both sources feed updateState,
 * which maps the level to one ConnectionListener callback on the UI thread. Subclasses supply
 * decryptData, used by connectToServerConfig to build the profile, and the notification's launch
 * intent. detachVpnService undoes the registrations and has to be called explicitly.
 */
package jd;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import androidx.appcompat.app.AppCompatActivity;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.k_2;

import v2ray.ang.service.V2RayVpnService;

/**
 * Binds the OpenVPN service, holds the profile of the last config and tells its listener, on the
 * UI thread, what either engine reports.
 */
public abstract class VpnBaseActivity extends AppCompatActivity implements k_2.StateListener {
    /**
     * Static, so other classes can reach the bound service; it is null until the bind completes
     * and again after a disconnect.
     */
    public static OpenVPNService vpnService;
    private ConnectionListener connectionListener;
    private VpnProfile profile;

    public interface ConnectionListener {
        void onConnectionClosed();

        void onAuthFailed();

        void onConnected();

        void onNoNetwork();

        void onUnknown();

        void onConnecting();

        void onPaused();
    }

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast holds only for the in-process LocalBinder that OpenVPNService returns.
            vpnService = ((OpenVPNService.LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            vpnService = null;
        }
    };

    private final BroadcastReceiver rayStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any state other than running, including a missing extra, counts as not connected.
            if (V2RayVpnService.STATE_RUNNING.equals(intent.getStringExtra(V2RayVpnService.EXTRA_STATE))) {
                // V2Ray states go through the same switch as OpenVPN's, under the label "RAY" with
                // an empty message.
                updateState("RAY", "", 0, k_2.c_2.LEVEL_CONNECTED);
            } else {
                updateState("RAY", "", 0, k_2.c_2.LEVEL_NOTCONNECTED);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the bind, so it is already in place when the service is created.
        OpenVPNService.notificationIntent = getLaunchIntent();
        // BIND_AUTO_CREATE creates the service if it is not running yet.
        bindService(new Intent(this, OpenVPNService.class).setAction(OpenVPNService.START_SERVICE), connection, Context.BIND_AUTO_CREATE);
        k_2.addStateListener(this);
        IntentFilter filter = new IntentFilter(V2RayVpnService.ACTION_STATE);
        // The export flag constants exist from API 33; RECEIVER_NOT_EXPORTED keeps other apps'
        // broadcasts out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(rayStateReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(rayStateReceiver, filter);
        }
    }

    public void setConnectionListener(ConnectionListener listener) {
        connectionListener = listener;
    }

    @Override
    public void updateState(String state, String message, int resId, k_2.c_2 level) {
        // Engine callbacks can come from other threads. The listener is read inside the UI-thread
        // task, so the latest one set is used; with none set, the update is dropped.
        runOnUiThread(() -> {
            ConnectionListener listener = connectionListener;
            if (listener == null) {
                return;
            }
            // LEVEL_START and both connecting levels all mean connecting; any level not listed
            // goes to onUnknown.
            switch (level) {
                case LEVEL_CONNECTED:
                    listener.onConnected();
                    break;
                case LEVEL_START:
                case LEVEL_CONNECTING_SERVER_REPLIED:
                case LEVEL_CONNECTING_NO_SERVER_REPLY_YET:
                    listener.onConnecting();
                    break;
                case LEVEL_NOTCONNECTED:
                    listener.onConnectionClosed();
                    break;
                case LEVEL_AUTH_FAILED:
                    listener.onAuthFailed();
                    break;
                case LEVEL_NONETWORK:
                    listener.onNoNetwork();
                    break;
                case LEVEL_VPNPAUSED:
                    listener.onPaused();
                    break;
                default:
                    listener.onUnknown();
            }
        });
    }

    public VpnProfile getProfile() {
        return profile;
    }

    /**
     * The server's config is sent encrypted: decrypted with decryptData, then parsed.
     */
    public void connectToServerConfig(String config) {
        // Each call replaces the previous profile; nothing here starts a connection.
        profile = new VpnProfile(decryptData(config));
    }

    public abstract String decryptData(String data);

    /**
     * What the VPN notification opens.
     */
    public abstract Intent getLaunchIntent();

    /**
     * A second call makes unregisterReceiver throw IllegalArgumentException, which is swallowed
     * here.
     */
    public void detachVpnService() {
        k_2.removeStateListener(this);
        try {
            unregisterReceiver(rayStateReceiver);
            unbindService(connection);
        } catch (IllegalArgumentException ignored) {
        }
    }
}
