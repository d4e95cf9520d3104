/*
 * Static helpers that share a single application context. `init` must run first: `getAppPackages`
 * reads that context and has no fallback if it is still null. Server load is computed as a
 * percentage of capacity, and the signal is that percentage truncated to an int.
 * `openStoreListing` builds a store page address from the calling activity's own package name.
 */
package vpn.master.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class AppUtils {

    /**
     * Holds the application context rather than the context passed in, so a short-lived activity
     * is not kept alive by this static field.
     */
    private static Context appContext;

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    // A server's load: its clients in percent of its capacity.
    public static float calculateScore(int capacity, int clients) {
        // Float division, so capacity 100 with 73 clients gives 73.0. A capacity of 0 yields
        // Infinity, or NaN when clients is also 0, instead of throwing.
        return clients * 100f / capacity;
    }

    public static int calculateSignal(int capacity, int clients) {
        // The cast truncates toward zero: 73.9 becomes 73. By Java's rules NaN becomes 0 and
        // Infinity becomes Integer.MAX_VALUE.
        return (int) calculateScore(capacity, clients);
    }

    public static void openStoreListing(Activity activity) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName())));
    }

    // The package names of the apps installed on the device.
    public static List<String> getAppPackages() {
        List<String> packages = new ArrayList<>();
        // Flag 0 asks for no extra metadata. Throws if `init` has not set `appContext`.
        for (ApplicationInfo info : appContext.getPackageManager().getInstalledApplications(0)) {
            packages.add(info.packageName);
        }
        return packages;
    }
}
