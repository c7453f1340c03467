package de.blinkt.openvpn.core;

import android.content.Context;
import android.content.Intent;

import de.blinkt.openvpn.VpnProfile;

/**
 * Stand-in for ics-openvpn's profile starter (the library is not served).
 */
public class j_2 {

    /** Starts OpenVPNService with the profile. */
    public static void f(VpnProfile profile, Context context) {
        context.startService(new Intent(context, OpenVPNService.class).putExtra(OpenVPNService.EXTRA_PROFILE, profile));
    }
}
