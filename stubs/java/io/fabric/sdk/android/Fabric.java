// Stand-in for the analytics kit loader: starting a kit only logs it.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {
    public static void with(Context context, Object... kits) {
        for (Object kit : kits) Log.i("Fabric", "started " + kit.getClass().getSimpleName());
    }
}
