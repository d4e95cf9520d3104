/*
 * Initializes the preference store and then the app's utility helper once, when the application
 * process is created, before any screen runs.
 */
package vpn.master;

import android.app.Application;

import com.prefs.store.Prefs;

import vpn.master.utils.AppUtils;

public class VpnApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Prefs.init(this);
        AppUtils.init(this);
    }
}
