/*
 * Stops the tunnel service, the OpenVPN service and the V2Ray service, in that order, by explicit
 * intents. stopService on a service that is not running just returns false, so calling this when
 * nothing runs is harmless.
 */
package kd;

import android.content.Context;
import android.content.Intent;

import com.xd.vpn.XD_TUNNEL;

import de.blinkt.openvpn.core.OpenVPNService;
import v2ray.ang.service.V2RayVpnService;

public class VpnServiceHelper {

    /**
     * Stops the tunnel service and both engines' services.
     */
    public static void stopServices(Context context) {
        context.stopService(new Intent(context, XD_TUNNEL.class));
        context.stopService(new Intent(context, OpenVPNService.class));
        context.stopService(new Intent(context, V2RayVpnService.class));
    }
}
