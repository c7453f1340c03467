/*
 * Tracks whether the ray service runs, from its state broadcasts. Server selection operates
 * directly on the shared AngConfigManager list.
 */
package v2ray.ang.viewmodel;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import v2ray.ang.service.V2RayVpnService;
import v2ray.ang.util.AngConfigManager;

/**
 * Stand-in for v2rayNG's main view model (the app is not served): the server list and whether the
 * ray service runs, kept from its broadcasts.
 */
public class MainViewModel extends AndroidViewModel {
    private final MutableLiveData<Boolean> running = new MutableLiveData<>();

    public MainViewModel(Application application) {
        super(application);
    }

    public void startListenBroadcast() {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                running.setValue(V2RayVpnService.STATE_RUNNING.equals(intent.getStringExtra(V2RayVpnService.EXTRA_STATE)));
            }
        };
        IntentFilter filter = new IntentFilter(V2RayVpnService.ACTION_STATE);
        // From Android 13 the receiver is registered as not exported, so other apps' broadcasts
        // cannot reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getApplication().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getApplication().registerReceiver(receiver, filter);
        }
    }

    public MutableLiveData<Boolean> isRunning() {
        return running;
    }

    public void remove_all_server() {
        AngConfigManager.INSTANCE.servers.clear();
        AngConfigManager.INSTANCE.selected = null;
    }

    public String getSubscriptionId() {
        return "";
    }

    /** The first server becomes the selected one. */
    public void reloadServerList() {
        // An empty list clears the selection.
        AngConfigManager.INSTANCE.selected = AngConfigManager.INSTANCE.servers.isEmpty() ? null : AngConfigManager.INSTANCE.servers.get(0);
    }
}
