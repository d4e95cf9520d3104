/*
 * Tests `ServerListActivity` against the stub API server. Every test opens the screen and waits
 * until the refresh button is enabled again, which marks the end of a load. Rows are checked as
 * text via `Launcher.describeRow`. Some tests replace the loaded servers with Gson-built ones to
 * steer the smart-connect choice. The stub's mode selects success, an HTTP error or no answer, and
 * it is reset after each test.
 */
package vpn.master;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.google.gson.Gson;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import super_vpn.proxy.unblock.fast_vpn.R;

import vpn.master.model.Server;

@RunWith(RobolectricTestRunner.class)
public class ServerListActivityTest {
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @After
    public void tearDown() throws Exception {
        Stub.mode("ok");
        for (ActivityController<?> controller : opened) controller.pause().stop().destroy();
    }

    private ServerListActivity open() throws Exception {
        // Builds without an intent, as the launcher would.
        ActivityController<ServerListActivity> controller = Robolectric.buildActivity(ServerListActivity.class).setup();
        opened.add(controller);
        ServerListActivity activity = controller.get();
        // The button is disabled while a load runs, so enabled again means the first load has
        // finished.
        Wait.until("the server list", 20000, () -> activity.refreshButton.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return activity;
    }

    private static Server server(int capacity, int clients, float distance) {
        // Sets fields through JSON so no constructor is needed. The ip is the client count as
        // text, so the chosen server can be told apart by its ip.
        return new Gson().fromJson("{\"ip\":\"" + clients + "\",\"capacity\":" + capacity + ",\"clients\":" + clients
                + ",\"distance\":" + distance + "}", Server.class);
    }

    @Test
    public void showsTheServersByDistanceThenClientsWithTheirSignals() throws Exception {
        ServerListActivity activity = open();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < activity.serversList.getChildCount(); i++) {
            rows.add(Launcher.describeRow(activity, activity.serversList.getChildAt(i)));
        }
        // Ordered by distance: 120 km before 121 km. The bars fall as load rises relative to
        // capacity.
        assertEquals(List.of(
                "Brussels   120'km    signal 5/5, torrent",
                "Amsterdam  121'km    signal 4/5",
                "Paris      400'km    signal 3/5",
                "Frankfurt  850'km    signal 2/5, torrent",
                "New York   6200'km   signal 1/5",
                "Tokyo      9300'km   signal 1/5, torrent"), rows);
        // The flag view holds the two-letter code "BE" for the first row.
        assertEquals("BE", ((TextView) activity.serversList.getChildAt(0).findViewById(R.id.flagView)).getText().toString());
    }

    @Test
    public void refreshButtonAndPullDownLoadTheServersAgain() throws Exception {
        ServerListActivity activity = open();
        // Emptied first so the count of 6 afterwards shows that a reload refilled the list.
        activity.servers.clear();
        activity.refreshButton.performClick();
        assertFalse(activity.refreshButton.isEnabled());
        assertTrue(activity.swipeRefresh.isRefreshing());
        Wait.until("the reload", 20000, () -> activity.refreshButton.isEnabled());
        assertFalse(activity.swipeRefresh.isRefreshing());
        assertEquals(6, activity.adapter.getCount());

        activity.servers.clear();
        long time = SystemClock.uptimeMillis();
        // Presses at y 10, moves to 150 and lets go at 300, a pull of 290 px, well past the stub
        // layout's 64 dp at its density. The list is at its top, so the pull starts a refresh.
        for (int[] event : new int[][] {{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 150}, {MotionEvent.ACTION_UP, 300}}) {
            activity.swipeRefresh.dispatchTouchEvent(MotionEvent.obtain(time, time, event[0], 100, event[1], 0));
        }
        assertTrue(activity.swipeRefresh.isRefreshing());
        // Advances the main clock so the load that the pull triggered has started and disabled the
        // button.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(activity.refreshButton.isEnabled());
        Wait.until("the reload", 20000, () -> activity.refreshButton.isEnabled());
        assertEquals(6, activity.adapter.getCount());
    }

    @Test
    public void loadErrorsShowAToastOrRetryWhileTheNetworkIsUp() throws Exception {
        // With a 500 answer the error toast shows and no rows are added.
        Stub.mode("error");
        ServerListActivity activity = open();
        assertEquals(activity.getString(R.string.we_face_an_issue_in_the_main_server), ShadowToast.getTextOfLatestToast());
        assertEquals(0, activity.adapter.getCount());

        Stub.mode("drop");
        activity.refreshButton.performClick();
        Wait.until("the failure", 20000, () -> activity.refreshButton.isEnabled());
        // With the network up, a failed load is expected to try again within 500 ms of main-thread
        // time, disabling the button once more.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse("tried again", activity.refreshButton.isEnabled());

        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the failure shows the network toast and no retry follows.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Wait.until("the failure", 20000, () -> activity.refreshButton.isEnabled());
        assertEquals(activity.getString(R.string.network_not_available), ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue("not tried again", activity.refreshButton.isEnabled());
    }

    @Test
    public void aClosedListTriesNoMore() throws Exception {
        Stub.mode("drop");
        ServerListActivity activity = open();
        // Removed from `opened` so that `tearDown` does not destroy it a second time; once
        // destroyed it must not retry.
        opened.remove(0).pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue("not tried again", activity.refreshButton.isEnabled());
    }

    @Test
    public void tapOnARowConnectsToThatServer() throws Exception {
        ServerListActivity activity = open();
        // Row 2 is the stub's server with id 5 at 192.0.2.15.
        activity.serversList.performItemClick(activity.serversList.getChildAt(2), 2, 2);
        Intent connect = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConnectActivity.class.getName(), connect.getComponent().getClassName());
        assertEquals(5, connect.getIntExtra("id", 0));
        assertEquals("192.0.2.15", connect.getStringExtra("ip"));
        assertEquals("vpn", connect.getStringExtra("username"));
        assertEquals("vpn", connect.getStringExtra("password"));
    }

    @Test
    public void smartConnectPicksByScoreLimitThenDistanceThenScore() throws Exception {
        ServerListActivity activity = open();
        activity.smartConnectButton.performClick();
        // Among the stub's six servers, id 3 is the pick.
        assertEquals(3, shadowOf(activity).getNextStartedActivity().getIntExtra("id", 0));

        // nothing at 70 or less; at 75: the two closest, at 100.2 km, of which 74 scores lowest
        activity.servers.clear();
        activity.servers.add(server(100, 73, 500));
        activity.servers.add(server(100, 75, 100.2f));
        activity.servers.add(server(100, 74, 100.2f));
        // Score 72 is lower, but 100.7 km is farther than 100.2 km, so distance decides first. The
        // load of 99 at 10 km is above the limit that finds a match.
        activity.servers.add(server(100, 72, 100.7f));
        activity.servers.add(server(100, 99, 10));
        activity.smartConnectButton.performClick();
        assertEquals("74", shadowOf(activity).getNextStartedActivity().getStringExtra("ip"));

        activity.servers.clear();
        activity.servers.add(server(100, 96, 10));
        // A single server at score 96 is above every limit tried, so nothing is started.
        activity.smartConnectButton.performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void shareRateAndSpeedTestButtonsOpenTheirScreens() throws Exception {
        ServerListActivity activity = open();
        activity.shareButton.performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the share intent as its EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(String.format(activity.getString(R.string.share_app_text), activity.getString(R.string.app)),
                share.getStringExtra(Intent.EXTRA_TEXT));

        activity.rateButton.performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().endsWith("?id=" + activity.getPackageName()));

        activity.speedTestButton.performClick();
        assertEquals(SpeedTestActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
