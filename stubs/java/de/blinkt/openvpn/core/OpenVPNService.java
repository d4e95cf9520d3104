// Stand-in for the VPN engine's service, a device that is not rebuilt here: once started with a kept
// profile it reports the states of a tunnel that came up; its binder stops it.
package de.blinkt.openvpn.core;

import android.content.Intent;
import android.content.res.Resources;
import android.net.VpnService;
import android.os.IBinder;

import java.util.Locale;

import super_vpn.proxy.unblock.fast_vpn.R;

public class OpenVPNService extends VpnService {

    private final IBinder binder = new f.a_2() {
        @Override
        public boolean b(boolean replaceConnection) {
            w.a("NOPROCESS", "", R.string.state_noprocess, ConnectionStatus.LEVEL_NOTCONNECTED);
            stopSelf();
            return true;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return "de.blinkt.openvpn.START_SERVICE".equals(intent.getAction()) ? binder : super.onBind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        de.blinkt.openvpn.a_2 profile = s.get(intent.getStringExtra(v.PROFILE_NAME));
        w.a("CONNECTING", profile.serverName, R.string.state_connecting, ConnectionStatus.LEVEL_START);
        w.a("CONNECTED", "SUCCESS," + profile.serverName, R.string.state_connected, ConnectionStatus.LEVEL_CONNECTED);
        return START_NOT_STICKY;
    }

    // A byte count as text: bytes in powers of 1024, or a rate in bits per second in powers of 1000.
    public static String a(long bytes, boolean perSecond, Resources resources) {
        // Resources is ignored, unlike the VPN engine, which takes the unit words from it.
        long value = perSecond ? bytes * 8 : bytes;
        int unit = perSecond ? 1000 : 1024;
        String suffix = perSecond ? "bit/s" : "B";
        if (value < unit) return value + " " + suffix;
        int exp = (int) (Math.log(value) / Math.log(unit));
        return String.format(Locale.ENGLISH, "%.1f %c%s", value / Math.pow(unit, exp), "kMGTPE".charAt(exp - 1), suffix);
    }
}
