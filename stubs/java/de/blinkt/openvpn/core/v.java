// Stand-in for the VPN engine's launch helper: starts OpenVPNService with the profile's name.
package de.blinkt.openvpn.core;

import android.content.Context;
import android.content.Intent;

import de.blinkt.openvpn.a_2;

public class v {
    public static final String PROFILE_NAME = "de.blinkt.openvpn.profileName";

    public static void a(a_2 profile, Context context) {
        context.startService(new Intent(context, OpenVPNService.class).putExtra(PROFILE_NAME, profile.e));
    }
}
