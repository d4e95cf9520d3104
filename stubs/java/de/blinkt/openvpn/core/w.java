// Stand-in for the VPN engine's status hub (its short names kept): the last state, the state and
// byte count listeners, and the log. A tunnel reports its traffic totals here.
package de.blinkt.openvpn.core;

import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class w {

    public interface a_2 {
        void a(long inBytes, long outBytes, long diffInBytes, long diffOutBytes);
    }

    public interface d_2 {
        void a(String state, String logMessage, int localizedResId, ConnectionStatus level);

        void a(String name);
    }

    private static final List<a_2> byteCountListeners = new CopyOnWriteArrayList<>();
    private static final List<d_2> stateListeners = new CopyOnWriteArrayList<>();
    private static String lastState = "NOPROCESS";
    private static ConnectionStatus lastLevel = ConnectionStatus.LEVEL_NOTCONNECTED;
    private static long totalIn;
    private static long totalOut;

    public static boolean a() {
        return lastLevel == ConnectionStatus.LEVEL_CONNECTED;
    }

    public static String b() {
        return lastState;
    }

    /**
     * The engine at once passes a new listener the last totals; this stub does not.
     */
    public static void a(a_2 listener) {
        byteCountListeners.add(listener);
    }

    public static void b(a_2 listener) {
        byteCountListeners.remove(listener);
    }

    /**
     * Unlike the engine, this neither skips a listener already added nor passes it the last state
     * at once, so it hears only later changes.
     */
    public static void a(d_2 listener) {
        stateListeners.add(listener);
    }

    public static void b(d_2 listener) {
        stateListeners.remove(listener);
    }

    public static void a(String state, String message, int localizedResId, ConnectionStatus level) {
        lastState = state;
        lastLevel = level;
        Log.i("VpnStatus", state + " " + message);
        for (d_2 listener : stateListeners) listener.a(state, message, localizedResId, level);
    }

    public static synchronized void a(long inBytes, long outBytes) {
        long diffIn = inBytes - totalIn;
        long diffOut = outBytes - totalOut;
        totalIn = inBytes;
        totalOut = outBytes;
        for (a_2 listener : byteCountListeners) listener.a(inBytes, outBytes, diffIn, diffOut);
    }

    public static void a(int resId) {
        Log.e("VpnStatus", "error, string resource " + resId);
    }

    public static void a(Exception e) {
        Log.e("VpnStatus", "exception", e);
    }
}
