/*
 * Tests `SpeedTestActivity` against the stub API server, which supplies the speed-test address.
 * `open` returns the controller so a test can pause the screen mid-run. A full run must enable the
 * start button once the address arrives, report live speeds during the download, then fill in
 * download and then upload results. It ends by offering the rate dialog. Other tests cover the
 * dialog buttons, starting without an address, and pausing during a run.
 */
package vpn.master;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.prefs.store.Prefs;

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

@RunWith(RobolectricTestRunner.class)
public class SpeedTestActivityTest {
    /**
     * Every controller is kept so `tearDown` can close screens still running a test.
     */
    private final List<ActivityController<SpeedTestActivity>> opened = new ArrayList<>();

    @After
    public void tearDown() throws Exception {
        // Restores the stub's mode, which is held by the server across tests.
        Stub.mode("ok");
        for (ActivityController<SpeedTestActivity> controller : opened) controller.pause().stop().destroy();
    }

    private ActivityController<SpeedTestActivity> open() throws Exception {
        ActivityController<SpeedTestActivity> controller = Robolectric.buildActivity(SpeedTestActivity.class).setup();
        opened.add(controller);
        return controller;
    }

    private static String text(android.widget.TextView view) {
        return view.getText().toString();
    }

    @Test
    public void startRunsTheDownloadThenTheUploadAndOffersTheRateDialog() throws Exception {
        SpeedTestActivity activity = open().get();
        // Disabled until the address has been fetched.
        assertFalse(activity.startButton.isEnabled());
        Wait.until("the speed test address", 20000, activity.startButton::isEnabled);
        assertEquals(activity.getString(R.string.start), text(activity.startButton));

        activity.startButton.performClick();
        assertEquals(activity.getString(R.string.testing), text(activity.startButton));
        assertFalse(activity.startButton.isEnabled());
        // A speedometer that is neither empty nor "0.00" shows a live report arrived during the
        // download.
        Wait.until("a download report", 10000, () -> !text(activity.speedometer).isEmpty() && !text(activity.speedometer).equals("0.00"));
        Wait.until("the download result", 30000, () -> !text(activity.downloadSpeedText).equals("..."));
        assertTrue(text(activity.downloadSpeedText), Float.parseFloat(text(activity.downloadSpeedText)) > 1);
        // The upload result is still unset when the download result appears, so the two run in
        // that order.
        assertEquals("...", text(activity.uploadSpeedText));
        Wait.until("the upload result", 40000, () -> !text(activity.uploadSpeedText).equals("..."));
        assertTrue(text(activity.uploadSpeedText), Float.parseFloat(text(activity.uploadSpeedText)) > 1);
        // The speedometer returns to "0.00" when the run ends.
        assertEquals("0.00", text(activity.speedometer));
        assertEquals(activity.getString(R.string.restart), text(activity.startButton));
        assertTrue(activity.startButton.isEnabled());
        assertTrue(activity.rateDialog.isShowing());
    }

    @Test
    public void theDialogButtonsOpenTheStoreAndTheShareChooser() throws Exception {
        SpeedTestActivity activity = open().get();
        // Shown directly, with no speed test run first.
        activity.rateDialog.show();
        activity.rateDialog.findViewById(R.id.rate_app).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertTrue(store.getDataString().endsWith("?id=" + activity.getPackageName()));
        assertTrue(Prefs.getBoolean("is_rating", false));
        assertFalse(activity.rateDialog.isShowing());

        // Cleared so the rating bar's click can be seen setting the flag again.
        Prefs.putBoolean("is_rating", false);
        activity.rateDialog.findViewById(R.id.ratingBar).performClick();
        // Both rate buttons lead to the same store page.
        assertEquals(store.getDataString(), shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(Prefs.getBoolean("is_rating", false));

        activity.shareDialog.show();
        activity.shareDialog.findViewById(R.id.share_dialog).performClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(Prefs.getBoolean("has_shared", false));
        assertFalse(activity.shareDialog.isShowing());
    }

    @Test
    public void startBeforeTheAddressIsKnownShowsAnError() throws Exception {
        // With no answer the address never arrives, so a start click must show the error toast and
        // create no tester.
        Stub.mode("drop");
        SpeedTestActivity activity = open().get();
        activity.startButton.performClick();
        assertEquals("Error please try again later.", ShadowToast.getTextOfLatestToast());
        assertNull(activity.downloadTester);
    }

    @Test
    public void leavingTheScreenStopsTheTest() throws Exception {
        ActivityController<SpeedTestActivity> controller = open();
        SpeedTestActivity activity = controller.get();
        Wait.until("the speed test address", 20000, activity.startButton::isEnabled);
        activity.startButton.performClick();
        Wait.until("a download report", 10000, () -> !text(activity.speedometer).isEmpty());
        // Pausing must stop the reports. The real-time sleep gives any still-running work the
        // chance to post a change before the looper is drained.
        controller.pause();
        String shown = text(activity.speedometer);
        Thread.sleep(2500);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("no more reports", shown, text(activity.speedometer));
    }
}
