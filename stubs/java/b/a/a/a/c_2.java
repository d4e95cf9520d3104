// Stand-in for the analytics kit loader (its short name kept): starting a kit only logs it.
package b.a.a.a;

import android.content.Context;
import android.util.Log;

public class c_2 {
    public static void a(Context context, Object... kits) {
        for (Object kit : kits) Log.i("Fabric", "started " + kit.getClass().getSimpleName());
    }
}
