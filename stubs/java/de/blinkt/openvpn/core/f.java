// Stand-in for the VPN engine's service binder interface (its short names kept).
package de.blinkt.openvpn.core;

import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

public interface f {
    boolean b(boolean replaceConnection) throws RemoteException;

    abstract class a_2 extends Binder implements f {
        public static f a(IBinder binder) {
            return (f) binder;
        }
    }
}
