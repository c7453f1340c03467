package v2ray.ang.util;

import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import java.nio.charset.StandardCharsets;

import v2ray.ang.service.V2RayVpnService;

/**
 * Stand-in for v2rayNG's utilities (the app is not served).
 */
public class Utils {
    public static final Utils INSTANCE = new Utils();

    /** Base64 (padding optional) to text; text that is not Base64 gives "". */
    public String decode(String text) {
        try {
            return new String(Base64.decode(text.trim().replace('-', '+').replace('_', '/'), Base64.DEFAULT), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    public void stopVService(Context context) {
        context.startService(new Intent(context, V2RayVpnService.class).setAction(V2RayVpnService.ACTION_STOP));
    }

    /** Starts the ray service on the selected server. */
    public void startVServiceFromToggle(Context context) {
        AngConfigManager.Server server = AngConfigManager.INSTANCE.selected;
        if (server != null) {
            context.startService(new Intent(context, V2RayVpnService.class)
                    .putExtra(V2RayVpnService.EXTRA_HOST, server.host).putExtra(V2RayVpnService.EXTRA_PORT, server.port));
        }
    }
}
