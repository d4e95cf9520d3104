/*
 * Not an assertion test but a JUnit entry point that runs the app under Robolectric with native
 * graphics, so views actually draw. It resolves the launcher activity through the package manager
 * and waits until the server list has rows. It then prints one line per laid-out row and renders
 * the window's decor view into a PNG. `describeRow` and `signalLevel` are package-visible and
 * reused by `ServerListActivityTest` to compare rows as text.
 */
package vpn.master;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import super_vpn.proxy.unblock.fast_vpn.R;

/**
 * The app's start (./run.sh start), not a test: launches the launcher activity as the launcher does,
 * waits for the server list, prints each row and writes a picture of the window.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    /**
     * The five signal bars, in the order `signalLevel` checks them.
     */
    private static final int[] BARS = {R.id.signal_1, R.id.signal_2, R.id.signal_3, R.id.signal_4, R.id.signal_5};

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The same intent a home screen would send; null if the manifest declares no launcher
        // activity.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // `asSubclass` throws a ClassCastException if the declared component is not an Activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        ListView list = activity.findViewById(R.id.servers_list);
        Wait.until("the server list", 20000, () -> list.getCount() > 0);
        // A short advance of the main clock so rows bound after the data arrived are laid out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        System.out.println(activity.getTitle() + ": " + list.getCount() + " servers");
        // Child views are only the rows currently laid out, which can be fewer than `getCount()`.
        for (int i = 0; i < list.getChildCount(); i++) System.out.println(describeRow(context, list.getChildAt(i)));

        View window = activity.getWindow().getDecorView();
        // `createBitmap` throws on a zero width or height, so the window must already be measured.
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        // The path is relative to the working directory, and its `target` folder must exist.
        try (FileOutputStream out = new FileOutputStream("target/server-list.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture of the window: target/server-list.png");
    }

    static String describeRow(Context context, View row) {
        // Pads the name to 10 and the distance to 9 characters so columns line up. For example,
        // "Paris", "400'km" and 3 lit bars give "Paris      400'km    signal 3/5".
        return String.format("%-10s %-9s signal %d/5%s%s",
                ((TextView) row.findViewById(R.id.name)).getText(),
                ((TextView) row.findViewById(R.id.distance)).getText(),
                signalLevel(context, row),
                shadowOf(((android.widget.ImageView) row.findViewById(R.id.torrent_status)).getDrawable())
                        .getCreatedFromResId() == R.drawable.ic_torrent_colored ? ", torrent" : "",
                row.findViewById(R.id.is_connected).getVisibility() == View.VISIBLE ? ", connected" : "");
    }

    // The bars not in the grey of an unlit bar.
    static int signalLevel(Context context, View row) {
        int lit = 0;
        for (int bar : BARS) {
            // Assumes each bar's background is a plain ColorDrawable. Any colour other than
            // lightGrey counts as lit, so 3 coloured bars and 2 grey ones give 3.
            if (((ColorDrawable) row.findViewById(bar).getBackground()).getColor() != context.getColor(R.color.lightGrey)) lit++;
        }
        return lit;
    }
}
