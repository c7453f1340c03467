package de.blinkt.openvpn;

import java.io.Serializable;

/**
 * Stand-in for ics-openvpn's profile (the library is not served): the fields the app sets, and the
 * remote that the config names.
 */
public class VpnProfile implements Serializable {
    /** Name. */
    public String d;
    /** Block IPv4, block IPv6. */
    public boolean A, z;
    public boolean d0, M;
    public String remoteHost;
    public int remotePort = 1194;

    /**
     * Reads an OpenVPN config: its "remote host [port]" line.
     */
    public VpnProfile(String config) {
        // ics-openvpn's VpnProfile(String) takes a name and leaves parsing to ConfigParser; here
        // only remote lines are read.
        for (String line : config.split("\n")) {
            String[] words = line.trim().split("\\s+");
            if (words[0].equals("remote") && words.length > 1) {
                remoteHost = words[1];
                if (words.length > 2) {
                    remotePort = Integer.parseInt(words[2]);
                }
            }
        }
    }
}
