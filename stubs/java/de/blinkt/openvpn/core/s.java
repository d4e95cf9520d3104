// Stand-in for the VPN engine's profile manager (its short names kept): the kept profiles, by name.
// The engine's mark of the connected profile only serves its own restart, which no stand-in does.
package de.blinkt.openvpn.core;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import de.blinkt.openvpn.a_2;

public class s {
    private static final Map<String, a_2> profiles = new HashMap<>();

    public static void b(Context context, a_2 profile) {
        profiles.put(profile.e, profile);
    }

    public static a_2 get(String name) {
        return profiles.get(name);
    }

    public static void e(Context context, a_2 profile) {
    }

    public static void b(Context context) {
    }
}
