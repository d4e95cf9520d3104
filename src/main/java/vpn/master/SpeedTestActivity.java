/*
 * Runs a download test and then an upload test against URLs fetched from the API, and shows each
 * result in Mbit/s. The screen also carries a banner, an interstitial ad and rate and share
 * prompts. onCreate requests the URLs and enables the start button once they arrive. startTest
 * launches DownloadTask; its completion starts UploadTask, and that completion re-enables the
 * button and shows one follow-up: the interstitial if loaded, else a rate or share dialog
 * depending on stored flags. onPause stops and closes whichever test sockets exist.
 */
package vpn.master;

import fr.bmartel.speedtest.SpeedTestReport;
import fr.bmartel.speedtest.SpeedTestSocket;
import fr.bmartel.speedtest.inter.IRepeatListener;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.crashlytics.android.answers.RatingEvent;
import com.crashlytics.android.answers.ShareEvent;
import com.github.anastr.speedviewlib.PointerSpeedometer;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.prefs.store.Prefs;

import de.blinkt.openvpn.core.w;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.Locale;

import super_vpn.proxy.unblock.fast_vpn.R;

import vpn.master.Native.App;
import vpn.master.api.ServerApi;
import vpn.master.model.ApiResponse;
import vpn.master.network.ApiClient;
import vpn.master.utils.AppUtils;

public class SpeedTestActivity extends AppCompatActivity{

    /**
     * Formatted results written by the download and upload completion callbacks. The final
     * analytics event reads both.
     */
    static String uploadSpeed;
    static String downloadSpeed;

    TextView uploadSpeedText;
    TextView downloadSpeedText;
    Button startButton;
    AdView adView;
    RelativeLayout adContainer;
    PointerSpeedometer speedometer;
    ServerApi api;
    InterstitialAd interstitialAd;
    Dialog rateDialog;
    Dialog shareDialog;
    /**
     * A new socket is created on each run inside the tasks. onPause stops any that are non-null.
     */
    SpeedTestSocket downloadTester;
    SpeedTestSocket uploadTester;

    /**
     * Both stay null until the speedtest request succeeds, and startTest refuses to run while
     * either is null.
     */
    String uploadUrl;
    String downloadUrl;

    /**
     * Besides opening the share chooser, this stores has_shared, so the share dialog is no longer
     * offered after a test finishes.
     */
    private void shareApp(View view) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, String.format(getString(R.string.share_app_text), getString(R.string.app)));

        startActivity(Intent.createChooser(share, "Share Super VPN"));
        Answers.getInstance().logShare(new ShareEvent());
        Prefs.putBoolean("has_shared", true);
        dismissShareDialog();
    }

    /**
     * Storing is_rating stops the rate dialog from being offered after later tests.
     */
    private void rateApp(View view) {
        AppUtils.openStoreListing(SpeedTestActivity.this);
        Answers.getInstance().logRating(new RatingEvent());
        Prefs.putBoolean("is_rating", true);
        dismissRateDialog();
    }

    /**
     * Has the same effect as rateApp, opening the store and setting is_rating, except that no
     * rating event is logged.
     */
    private void skipRating(View view) {
        AppUtils.openStoreListing(SpeedTestActivity.this);
        Prefs.putBoolean("is_rating", true);
        dismissRateDialog();
    }

    /**
     * The placeholders are set first, so if the URLs are missing the fields show "..." next to the
     * error toast. The button is disabled only after the task starts, and upload completion
     * re-enables it.
     */
    private void startTest(View view) {
        uploadSpeedText.setText("...");
        downloadSpeedText.setText("...");
        if (uploadUrl == null || downloadUrl == null) {
            Toast.makeText(SpeedTestActivity.this, "Error please try again later." , Toast.LENGTH_SHORT ).show();
            return;
        }
        new DownloadTask().execute(new Void[0]);
        setStartButtonState(false);

        Answers.getInstance().logCustom(new CustomEvent("speedtest start"));
    }

    /**
     * When enabled, the button is blue and labelled start; when disabled, it is grey and labelled
     * testing.
     */
    void setStartButtonState(boolean enabled) {
        startButton.setEnabled(enabled);
        if (enabled) {
            startButton.setTextColor(getResources().getColor(R.color.blue));
            startButton.setText(getString(R.string.start));
        }
        else {
            startButton.setTextColor(getResources().getColor(R.color.darker_grey));
            startButton.setText(getString(R.string.testing));
        }
    }

    /**
     * Built once in onCreate and shown later by showRateDialog. In the rating bar's layer
     * drawable, layer 2 (the filled stars) is tinted yellow, and layers 0 and 1 are tinted light
     * grey.
     */
    void buildRateDialog() {
        rateDialog = new Dialog(this);
        rateDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        rateDialog.setContentView(R.layout.rate_us_dialog);
        TextView tv = (TextView) rateDialog.findViewById(R.id.rate_us_message);
        tv.setText(Html.fromHtml(getString(R.string.rate_us_message)));

        RatingBar ratingBar = (RatingBar) rateDialog.findViewById(R.id.ratingBar);
        ratingBar.setOnClickListener(this::skipRating);
        LayerDrawable stars = (LayerDrawable) ratingBar.getProgressDrawable();
        stars.getDrawable(2).setColorFilter(getResources().getColor(R.color.yellow), PorterDuff.Mode.SRC_ATOP);
        stars.getDrawable(1).setColorFilter(getResources().getColor(R.color.lighter_grey), PorterDuff.Mode.SRC_ATOP);
        stars.getDrawable(0).setColorFilter(getResources().getColor(R.color.lighter_grey), PorterDuff.Mode.SRC_ATOP);

        rateDialog.findViewById(R.id.rate_app).setOnClickListener(this::rateApp);
    }

    /**
     * The guards require the dialog to exist, the activity not to be finishing and the dialog not
     * to be showing already, so the event is logged once per display.
     */
    void showRateDialog() {
        if (rateDialog != null && !isFinishing() && !rateDialog.isShowing()) {
            rateDialog.show();
            Answers.getInstance().logCustom(new CustomEvent("rate app dialog shown"));
        }
    }

    void dismissRateDialog() {
        if (rateDialog != null && rateDialog.isShowing() && !isFinishing()) {
            rateDialog.dismiss();
        }
    }

    /**
     * The whole share_dialog layout acts as the share button.
     */
    void buildShareDialog() {
        shareDialog = new Dialog(this);
        shareDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        shareDialog.setContentView(R.layout.share_app_dialog);
        RelativeLayout dialog = (RelativeLayout) shareDialog.findViewById(R.id.share_dialog);
        dialog.setOnClickListener(this::shareApp);
    }

    void showShareDialog() {
        if (shareDialog != null && !isFinishing() && !shareDialog.isShowing()) {
            shareDialog.show();
            Answers.getInstance().logCustom(new CustomEvent("share app dialog shown"));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_speed_test);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.blue));
            getWindow().setNavigationBarColor(getResources().getColor(R.color.blue));
        }
        // Permits every thread operation, including network access on the main thread.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());

        Answers.getInstance().logCustom(new CustomEvent("speedtest onCreate"));

        api = ApiClient.createRetrofit(this).create(ServerApi.class);

        uploadSpeedText = (TextView) findViewById(R.id.up_speed);
        downloadSpeedText = (TextView) findViewById(R.id.down_speed);
        startButton = (Button) findViewById(R.id.start);
        speedometer = (PointerSpeedometer) findViewById(R.id.pointerSpeedometer);
        buildRateDialog();
        buildShareDialog();

        // On success the test URLs are stored and the start button is enabled. On failure nothing
        // happens, the URLs stay null and startTest shows its error toast.
        api.getSpeedtest().enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                if (response.isSuccessful()) {
                    uploadUrl = response.body().getData().getUpload();
                    downloadUrl = response.body().getData().getUpload();
                    setStartButtonState(true);
                }
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
            }
        });

        startButton.setOnClickListener(this::startTest);

        adContainer = (RelativeLayout) findViewById(R.id.ad_container);
        adView = new AdView(this);
        adView.setAdUnitId(App.getSpeedtestBannerUnit());
        adView.setAdSize(AdSize.SMART_BANNER);
        adContainer.addView(adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(App.getSpeedtestInterstitialUnit());
        interstitialAd.loadAd(new AdRequest.Builder().build());
        // After the interstitial closes, another is loaded for the next run. A failed load is
        // retried after 5 seconds unless the activity has been destroyed.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                interstitialAd.loadAd(new AdRequest.Builder().build());
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!isDestroyed())
                            interstitialAd.loadAd(new AdRequest.Builder().build());
                    }
                }, 5000L);
            }
        });
    }

    // Measures the download speed, then starts the upload test.
    class DownloadTask extends AsyncTask {
        /**
         * Runs on the AsyncTask background thread, but every view update in the listener is posted
         * to the UI thread with runOnUiThread.
         */
        protected synchronized String runDownload(Void... args) {
            downloadTester = new SpeedTestSocket();
            // Arguments: the URL, 15000 and 1000 passed to SpeedTestSocket.
            downloadTester.startDownloadRepeat(downloadUrl, 15000, 1000, new IRepeatListener() {
                @Override
                public void onCompletion(SpeedTestReport speedTestReport) {
                    runOnUiThread(() -> {
                        speedometer.speedTo(0.0F);
                        float speed = speedTestReport.getTransferRateBit().floatValue();
                        String speedString;
                        // Rates above 1024 bit/s are divided by 1024 twice. For example, 5,242,880
                        // bit/s becomes 5.00, formatted with the default locale's decimal
                        // separator. Rates of 1024 or less show "0".
                        if (speed > 1024) {
                            speed = speed / 1024 / 1024;
                            downloadSpeedText.setText(String.format(Locale.getDefault(), "%.2f", speed));
                            speedString = String.format(Locale.getDefault(), "%.2f", speed);
                        }
                        else {
                            downloadSpeedText.setText("0");
                            speedString = "0";
                        }
                        downloadSpeed = speedString;
                        // The upload test starts only after the download completes, and it is
                        // launched from the UI thread.
                        new UploadTask().execute(new Void[0]);
                    });
                }

                @Override
                public void onReport(SpeedTestReport speedTestReport) {
                    // Live reports move the pointer using the same scaling as the final result, or
                    // put it at 0 for rates of 1024 bit/s or less.
                    float speed = speedTestReport.getTransferRateBit().floatValue();
                    if (speed > 1024)
                        runOnUiThread(()-> {
                            speedometer.speedTo(speed / 1024 / 1024);
                        });
                    else
                        runOnUiThread(() -> speedometer.speedTo(0.0F));
                }
            });
            return null;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return runDownload((Void[]) params);
        }
    }

    // Measures the upload speed and shows the result.
    class UploadTask extends AsyncTask {
        protected synchronized String runUpload(Void... args) {
            uploadTester = new SpeedTestSocket();
            // The 5000 ms upload setup time is set before the upload starts.
            uploadTester.setUploadSetupTime(5000L);
            // Arguments: the URL, 15000, 1000, 100000 passed to SpeedTestSocket.
            uploadTester.startUploadRepeat(uploadUrl, 15000, 1000, 100000, new IRepeatListener() {
                @Override
                public void onReport(SpeedTestReport speedTestReport) {
                    float speed = speedTestReport.getTransferRateBit().floatValue();
                    runOnUiThread(() -> {
                        if (speed > 1024)
                            speedometer.speedTo(speed / 1024 / 1024);
                        else
                            speedometer.speedTo(0.0F);
                    });
                }

                @Override
                public void onCompletion(SpeedTestReport speedTestReport) {
                    float speed = speedTestReport.getTransferRateBit().floatValue();

                    runOnUiThread(() -> {
                        speedometer.speedTo(0.0F);
                        // Same conversion as the download result: 2,097,152 bit/s shows 2.00, and
                        // 1024 bit/s or less shows "0".
                        if (speed > 1024) {
                            uploadSpeedText.setText(String.format(Locale.getDefault(), "%.2f", speed / 1024 / 1024));
                            uploadSpeed = String.format(Locale.getDefault(), "%.2f", speed / 1024 / 1024);
                        }

                        else {
                            uploadSpeed = "0";
                            uploadSpeedText.setText("0");
                        }

                        // The button returns enabled, but its label is then changed from start to
                        // restart.
                        setStartButtonState(true);
                        startButton.setText(getString(R.string.restart));

                        // Each run gives one follow-up: the interstitial if it is loaded;
                        // otherwise the rate dialog until is_rating is stored; otherwise the share
                        // dialog until has_shared is stored; otherwise only an event is logged.
                        if (interstitialAd != null && interstitialAd.isLoaded()) {
                            interstitialAd.show();
                        }
                        else if (!Prefs.getBoolean("is_rating", false)) {
                            if (!isFinishing())
                                showRateDialog();
                        }
                        else if (!Prefs.getBoolean("has_shared", false)) {
                            if (!isFinishing())
                                showShareDialog();
                        }
                        else {
                            Answers.getInstance().logCustom(new CustomEvent("user sees nothing after connect").a("activity", "speedtest"));
                        }

                        // Logs both result strings together with is_connected, which is taken from
                        // w.a().
                        Answers.getInstance().logCustom(new CustomEvent("internet speed")
                                .a("is_connected", w.a() ? "yes" : "no")
                                .a("download", downloadSpeed)
                                .a("upload", uploadSpeed));
                    });
                }
            });
            return null;
        }

        /**
         * startTest calls execute with a Void array, so the raw Object[] parameter can be cast to
         * Void[].
         */
        @Override
        protected Object doInBackground(Object[] params) {
            return runUpload((Void[]) params);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Each tester that was created is stopped, closed and cleared when the activity pauses.
        if (downloadTester != null) {
            downloadTester.forceStopTask();
            downloadTester.closeSocket();
            downloadTester.clearListeners();
        }
        if (uploadTester != null) {
            uploadTester.forceStopTask();
            uploadTester.closeSocket();
            uploadTester.clearListeners();
        }
    }

    /**
     * Called from shareApp once the chooser has been started. It dismisses only a dialog that
     * exists and is showing, and only while the activity is not finishing.
     */
    void dismissShareDialog() {
        if (shareDialog != null && shareDialog.isShowing() && !isFinishing()) {
            shareDialog.dismiss();
        }
    }

}
