// Stand-in for the VPN engine's profile (its short names kept): name, creator, user, password, the
// apps that use the tunnel, and the remote server that its config names.
package de.blinkt.openvpn;

import android.content.Context;

import java.util.HashSet;

import super_vpn.proxy.unblock.fast_vpn.R;

public class a_2 {
    public String e;
    public String ae;
    public String C;
    public String B;
    public HashSet<String> ab = new HashSet<>();
    public String serverName;

    // Checks the profile: no_error_found, or the string that names what is missing.
    public int h(Context context) {
        return serverName == null ? R.string.no_remote_defined : R.string.no_error_found;
    }
}
