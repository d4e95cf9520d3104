/*
 * Drives `ConnectActivity` under Robolectric against the stub API server and a real
 * `OpenVPNService` instance that the test builds. `setUp` registers that service's binder so the
 * app's bind reaches it. The screen's start request then shows up among started services, where
 * `engineAsked` picks it up and `startEngine` hands it to the service. Several tests follow the
 * same order: open the screen, wait for the start request, start the engine, then assert. Every
 * opened activity is recorded and torn down after each test, and the stub's mode is reset to "ok".
 */
package vpn.master;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.view.View;

import com.prefs.store.Prefs;

import de.blinkt.openvpn.a_2;
import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.s;
import de.blinkt.openvpn.core.w;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;

import super_vpn.proxy.unblock.fast_vpn.R;

@RunWith(RobolectricTestRunner.class)
public class ConnectActivityTest {
    /**
     * The Robolectric application whose shadow records bind registrations and started services.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<?>> opened = new ArrayList<>();
    private ServiceController<OpenVPNService> engine;
    /**
     * Set by `engineAsked` when it finds a start intent and cleared by `startEngine`; null means
     * no unconsumed request.
     */
    private Intent startRequest;

    @Before
    public void setUp() {
        w.a("NOPROCESS", "", 0, ConnectionStatus.LEVEL_NOTCONNECTED);
        ShadowVpnService.setPrepareResult(null); // the user allowed this app's VPN before
        // The system's part: the engine's service exists and binds to whoever asks.
        engine = Robolectric.buildService(OpenVPNService.class).create();
        // Maps the engine's component name to the binder its `onBind` returns for the
        // START_SERVICE action, so a bind from the app receives that same service instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OpenVPNService.class),
                engine.get().onBind(new Intent("de.blinkt.openvpn.START_SERVICE")));
    }

    @After
    public void tearDown() throws Exception {
        // The mode is held by the stub server, not by this test, so a test that switched to "drop"
        // would otherwise leave later tests without answers.
        Stub.mode("ok");
        for (ActivityController<?> controller : opened) controller.pause().stop().destroy();
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        // `setup()` takes the activity through create, start and resume before the looper is
        // drained.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        // Runs tasks the activity posted to the main thread during its start.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return controller.get();
    }

    /**
     * Passes the four extras the screen is opened with: server id, address and the credentials
     * "vpn"/"vpn".
     */
    private ConnectActivity open(int id, String ip) {
        return open(ConnectActivity.class, new Intent(app, ConnectActivity.class).putExtra("id", id)
                .putExtra("ip", ip).putExtra("username", "vpn").putExtra("password", "vpn"));
    }

    // Opens the screen for a server of the stub and waits until it asks for the engine's start.
    private ConnectActivity openUntilEngineStart() throws Exception {
        ConnectActivity activity = open(3, "192.0.2.13");
        Wait.until("the engine's start", 20000, this::engineAsked);
        return activity;
    }

    // Whether the engine asked for its service's start; the binds are listed among the starts too.
    private boolean engineAsked() {
        // Drains the started-service queue only while no request is held. Once one is found, later
        // calls return true without reading the queue again.
        for (Intent intent; startRequest == null && (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // Intents with an action are the bind intents; the start request is the one without an
            // action.
            if (intent.getAction() == null) startRequest = intent;
        }
        return startRequest != null;
    }

    // Starts the engine as the system would.
    private void startEngine() {
        // Start flags 0 and start id 1. Clearing afterwards makes the next wait look for a new
        // request.
        engine.withIntent(startRequest).startCommand(0, 1);
        startRequest = null;
    }

    @Test
    public void connectsToTheServerAndTheListMarksIt() throws Exception {
        ConnectActivity activity = openUntilEngineStart();
        // The disconnect button is expected to stay disabled until the engine has actually
        // started.
        assertFalse(activity.disconnectButton.isEnabled());
        startEngine();
        assertTrue(w.a());
        assertTrue(activity.disconnectButton.isEnabled());
        // The address the screen was opened with must be stored as `last_connected`; the server
        // list reads that key to mark a row.
        assertEquals("192.0.2.13", Prefs.getString("last_connected", "0"));
        // The profile is looked up under the device model name.
        a_2 profile = s.get(Build.MODEL);
        assertEquals("192.0.2.13", profile.serverName);
        assertEquals(app.getPackageName(), profile.ae);
        assertEquals("vpn", profile.C);
        assertEquals("vpn", profile.B);
        assertTrue(profile.ab.contains(app.getPackageName()));
        assertTrue(profile.ab.containsAll(vpn.master.utils.AppUtils.getAppPackages()));

        ServerListActivity list = open(ServerListActivity.class, new Intent(app, ServerListActivity.class));
        // The list loads over the network from the stub, so rows exist only after the wait; the
        // idle after it lets the rows render.
        Wait.until("the server list", 20000, () -> list.adapter.getCount() > 0);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Row 0 must carry the connected marker because its server matches `last_connected`, while
        // row 1 must not.
        assertEquals(View.VISIBLE, list.adapter.getView(0, null, list.serversList).findViewById(R.id.is_connected).getVisibility());
        assertEquals(View.GONE, list.adapter.getView(1, null, list.serversList).findViewById(R.id.is_connected).getVisibility());
    }

    @Test
    public void anAppListModeOtherThanZeroKeepsOnlyThisApp() throws Exception {
        // Server id 5 is the third row of the stub's list.
        open(5, "192.0.2.15");
        Wait.until("the engine's start", 20000, this::engineAsked);
        startEngine();
        // Equality with a one-element set means the list holds this app and nothing else.
        assertEquals(java.util.Set.of(app.getPackageName()), s.get(Build.MODEL).ab);
    }

    @Test
    public void aRefusedPermissionClosesTheScreen() throws Exception {
        // A non-null prepare result means VPN permission is not yet granted, so the screen must
        // launch the system's permission request.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PREPARE"));
        ConnectActivity activity = open(3, "192.0.2.13");
        Wait.until("the permission screen", 20000, () -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        assertEquals("USER_VPN_PERMISSION", w.b());
        // Replies to that same request with RESULT_CANCELED, as if the user declined.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
        assertEquals("USER_VPN_PERMISSION_CANCELLED", w.b());
        assertFalse(engineAsked());
    }

    @Test
    public void anUnknownServerOrAFailedCallClosesTheScreen() throws Exception {
        // Id 99 is not one of the stub's servers, so the screen closes once the answer arrives.
        ConnectActivity unknown = open(99, "192.0.2.99");
        Wait.until("the answer", 20000, unknown::isFinishing);
        // In "drop" mode even the known id 3 gets no answer, and the screen must close on the
        // failure.
        Stub.mode("drop");
        ConnectActivity failed = open(3, "192.0.2.13");
        Wait.until("the failure", 20000, failed::isFinishing);
        assertFalse(engineAsked());
    }

    @Test
    public void aConfigThatTheCheckRefusesOrTheServerAlreadyConnectedStartsNothing() throws Exception {
        // Id 6 is a server whose config is refused; the screen must neither close nor ask for the
        // engine.
        ConnectActivity refused = open(6, "192.0.2.16");
        Prefs.putString("last_connected", "192.0.2.99");
        w.a("CONNECTED", "", 0, ConnectionStatus.LEVEL_CONNECTED);
        // With `last_connected` equal to this address and a connected level, the screen is
        // expected to show the connection as it stands rather than fetch the server.
        ConnectActivity same = open(99, "192.0.2.99");
        assertTrue(same.disconnectButton.isEnabled());
        // Real time lets any network call started by either screen finish before the looper is
        // drained.
        Thread.sleep(2000);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(refused.isFinishing());
        assertFalse(engineAsked());
        assertEquals("192.0.2.99", Prefs.getString("last_connected", "0"));
        assertFalse("a fetch of the unknown id would have closed it", same.isFinishing());
    }

    @Test
    public void trafficShowsInTheFieldsAndAddsToTheTotal() throws Exception {
        ConnectActivity activity = open(99, "192.0.2.99");
        // The second call adds 8192 to the first value and 4096 to the second. The expected
        // strings fit these numbers: 4096 × 8 ÷ 2 = 16384, shown as 16.4 kbit/s, and 8192 × 8 ÷ 2
        // = 65536, shown as 32.8 kbit/s. The absolute 6096 and 9192 bytes in units of 1024 give
        // 6.0 kB and 9.0 kB.
        w.a(1000, 2000);
        // Read after the first call, so only the second call's deltas, 12288 bytes in all, must be
        // added.
        long total = Prefs.getLong("total_transmitted", 0);
        w.a(1000 + 8192, 2000 + 4096);
        assertEquals("16.4 kbit/s", activity.upstreamText.getText().toString());
        assertEquals("6.0 kB", activity.upBandwidthText.getText().toString());
        assertEquals("32.8 kbit/s", activity.downstreamText.getText().toString());
        assertEquals("9.0 kB", activity.downBandwidthText.getText().toString());
        assertEquals(total + 4096 + 8192, Prefs.getLong("total_transmitted", 0));
    }

    @Test
    public void disconnectButtonStopsTheEngineAndClosesTheScreen() throws Exception {
        ConnectActivity activity = openUntilEngineStart();
        startEngine();
        activity.disconnectButton.performClick();
        assertEquals("NOPROCESS", w.b());
        // The engine must have stopped itself rather than been stopped from outside.
        assertTrue(shadowOf(engine.get()).isStoppedBySelf());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backDisconnectsOnTheSecondPressUnlessConnected() throws Exception {
        ConnectActivity activity = openUntilEngineStart();
        // While not yet connected, a single press must not close the screen; the second press
        // closes it and stops the engine.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertTrue(shadowOf(engine.get()).isStoppedBySelf());

        ConnectActivity connected = openUntilEngineStart();
        startEngine();
        // Once connected, one press closes the screen but leaves the connection up.
        connected.onBackPressed();
        assertTrue(connected.isFinishing());
        assertTrue(w.a());
    }

    @Test
    public void theDisconnectBroadcastClosesTheScreen() throws Exception {
        ConnectActivity activity = openUntilEngineStart();
        // Broadcast on the application; the idle delivers it to the screen's receiver.
        app.sendBroadcast(new Intent(ConnectActivity.disconnectAction));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void afterConnectingTheRateThenTheShareDialogShows() throws Exception {
        ConnectActivity activity = openUntilEngineStart();
        // The back button stays invisible until the engine has connected.
        assertEquals(View.INVISIBLE, activity.backButton.getVisibility());
        startEngine();
        assertEquals(View.VISIBLE, activity.backButton.getVisibility());
        assertTrue(activity.rateDialog.isShowing());
        // Tapping the rating bar opens the store page and closes the rate dialog.
        activity.rateDialog.findViewById(R.id.ratingBar).performClick();
        assertStorePage(activity);
        assertFalse(activity.rateDialog.isShowing());

        // Clearing `is_rating` lets the next store click show that it sets the flag again.
        Prefs.putBoolean("is_rating", false);
        w.a("CONNECTED", "", 0, ConnectionStatus.LEVEL_CONNECTED);
        // The dialog is already dismissed, but its views still answer clicks.
        activity.rateDialog.findViewById(R.id.rate_app).performClick();
        assertStorePage(activity);

        // On the next connected event the share dialog is shown in place of the rate dialog.
        w.a("CONNECTED", "", 0, ConnectionStatus.LEVEL_CONNECTED);
        assertFalse(activity.rateDialog.isShowing());
        assertTrue(activity.shareDialog.isShowing());
        activity.shareDialog.findViewById(R.id.share_dialog).performClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(Prefs.getBoolean("has_shared", false));
        assertFalse(activity.shareDialog.isShowing());

        // With `has_shared` set, a further connected event must not show the latest-created dialog
        // again.
        w.a("CONNECTED", "", 0, ConnectionStatus.LEVEL_CONNECTED);
        Dialog latest = ShadowDialog.getLatestDialog();
        assertFalse(latest.isShowing());

        activity.speedTestButton.performClick();
        assertEquals(SpeedTestActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Expects a view intent whose address ends with this package's id, and the `is_rating` flag
     * set by the click.
     */
    private static void assertStorePage(ConnectActivity activity) {
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().endsWith("?id=" + activity.getPackageName()));
        assertTrue(Prefs.getBoolean("is_rating", false));
    }
}
