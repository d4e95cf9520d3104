/*
 * Runs one VPN connection screen. onCreate reads a server id, ip and credentials from the
 * launching intent and fetches that server through ServerApi, unless its ip is already saved as
 * last_connected and w.a() is true. It parses the fetched config into a profile and calls
 * startVpn, which asks VpnService.prepare for permission. Either the system dialog's result or a
 * direct call then reaches onActivityResult with request code 70, which passes vpnProfile to s.e
 * and v.a. While the screen lives, statusListener feeds byte counts into four statistics views,
 * and stateListener reacts to "CONNECTED" with an ad or a dialog. vpnService is bound in onResume
 * and unbound in onPause, and the listeners go to w.a in onCreate and w.b in onDestroy, so each
 * pair must stay matched.
 */
package vpn.master;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.prefs.store.Prefs;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.crashlytics.android.answers.RatingEvent;
import com.crashlytics.android.answers.ShareEvent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.f;
import de.blinkt.openvpn.core.s;
import de.blinkt.openvpn.core.v;
import de.blinkt.openvpn.core.w;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.io.IOException;
import java.io.StringReader;

import super_vpn.proxy.unblock.fast_vpn.R;

import vpn.master.Native.App;
import vpn.master.api.ServerApi;
import vpn.master.utils.AppUtils;
import vpn.master.model.ApiResponse;
import vpn.master.model.Server;
import vpn.master.network.ApiClient;

public class ConnectActivity extends AppCompatActivity
{

   // Constants
   // ------------------------------------------------------------------------

   /**
    * <p>
    * Broadcast action that closes this activity.
    */
   public static String disconnectAction = "vpn.master.disconnect";

   // Fields
   // ------------------------------------------------------------------------

   ServerApi apiService;

   /**
    * Holds the launching intent; onResume refreshes it from getIntent(), but only onCreate reads
    * the extras from it.
    */
   private Intent intent;

   Button disconnectButton;

   RelativeLayout statisticsLayout;

   TextView upstreamText, upBandwidthText, downstreamText, downBandwidthText;

   ImageView backButton;

   /**
    * serverId is the int extra "id" turned into a string, so a missing extra becomes "0"; serverIp
    * is compared with the saved last_connected value.
    */
   String serverId, serverIp, username, password;

   /**
    * Stays null until the binding connects; disconnectVpn and onDestroy skip the remote call while
    * it is null.
    */
   private f vpnService;

   /**
    * Forwards each byte count to onByteCount, which posts the view update with runOnUiThread
    * before any view is touched.
    */
   w.a_2 statusListener
      = (inBytes, outBytes, diffInBytes, diffOutBytes)
        -> this.onByteCount(inBytes, outBytes, diffInBytes, diffOutBytes);

   /**
    * vpnService is set when the binding made in onResume connects and cleared only when the
    * service disconnects.
    */
   private ServiceConnection serviceConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(final ComponentName className,
                                     final IBinder service)
      {
         vpnService = f.a_2.a(service);
      }

      @Override
      public void onServiceDisconnected(final ComponentName arg0)
      {
         vpnService = null;
      }
   };

   /**
    * Set only after a fetched config has parsed and passed the profile.h check; onActivityResult
    * reads it, so it must be assigned before startVpn runs.
    */
   de.blinkt.openvpn.a_2 vpnProfile;

   Button speedTestButton;

   BroadcastReceiver disconnectReceiver;

   Dialog rateDialog;

   Dialog shareDialog;

   private InterstitialAd interstitialAd;

   private AdView adView;

   /**
    * Starts at 1 and is reset in every onResume; onBackPressed raises it to 2 on the first press
    * made while not connected.
    */
   int backPressCount = 1;

   // Methods
   // ------------------------------------------------------------------------

   private void shareApp(final View v)
   {
      final Intent sendIntent = new Intent("android.intent.action.SEND");
      sendIntent.setType("text/plain");
      sendIntent.putExtra("android.intent.extra.TEXT",
         String.format(getString(R.string.share_app_text), getString(R.string.app)));
      // The chooser lets the user pick the share target for the text built from share_app_text and
      // the app name.
      startActivity(Intent.createChooser(sendIntent, "Share Super VPN"));
      Answers.getInstance().logShare(new ShareEvent());
      // Once has_shared is true, stateListener no longer offers the share dialog after a connect.
      Prefs.putBoolean("has_shared", true);
      dismissShareDialog();
   }

   private void onByteCount(final long inBytes, final long outBytes,
                            final long diffInBytes, final long diffOutBytes)
   {
      // the statistics view takes the outgoing rate first and the incoming total last
      runOnUiThread(() -> refreshStatistics(diffOutBytes, outBytes, diffInBytes, inBytes));
   }

   private void rateApp(final View v)
   {
      AppUtils.openStoreListing(ConnectActivity.this);
      Answers.getInstance().logRating(new RatingEvent());
      // Once is_rating is true, stateListener skips the rate dialog and falls through to the share
      // dialog.
      Prefs.putBoolean("is_rating", true);
      dismissRateDialog();
   }

   private void refreshStatistics(final long diffOutBytes, final long outBytes,
                                  final long diffInBytes, final long inBytes)
   {
      updateStatistics(diffOutBytes, outBytes, diffInBytes, inBytes);
   }

   /**
    * Does the same as rateApp, except that no RatingEvent is logged.
    */
   private void onRatingBarClick(final View v)
   {
      AppUtils.openStoreListing(ConnectActivity.this);
      Prefs.putBoolean("is_rating", true);
      dismissRateDialog();
   }

   private void onBackClick(final View view)
   {
      onBackPressed();
   }

   private void openSpeedTest(final View view)
   {
      startActivity(new Intent(this, SpeedTestActivity.class));
   }

   /**
    * Stops the connection, greys out the button and closes the screen; the two button calls both
    * end in updateConnectButton(false).
    */
   private void onDisconnectClick(final View v)
   {
      disconnectVpn();
      updateConnectButton(false);
      resetConnectButton();
      finish();
   }

   private void disconnectVpn()
   {
      // s.b(this) runs whether or not the service is bound; the remote call below needs the
      // binding made in onResume.
      s.b(this);
      if (vpnService!=null) {
         try {
            vpnService.b(true);
            Answers.getInstance().logCustom(new CustomEvent("Auto Disconnect"));
            Log.i("731my:disconnect", "disconnected successfully");
         }
         catch (final RemoteException e) {
            Log.i("731my:disconnect", e.getMessage());
            e.printStackTrace();
            // A failed remote call is logged and handed to w.a; the caller still goes on to
            // finish.
            w.a(e);
         }
      }
      else Log.i("731my:service", "no service found");
   }

   private void initAds()
   {
      // Runs from the Handler post in onCreate, so it executes after onCreate returns.
      MobileAds.initialize(this, getString(R.string.app_id));
   }

   // Form elements
   // ------------------------------------------------------------------------

   void updateStatistics(final long diffOutBytes, final long outBytes,
                         final long diffInBytes, final long inBytes)
   {
      // Per-interval counts are halved before formatting and totals are passed unchanged; for
      // example, diffOutBytes of 4096 is formatted as 2048.
      upstreamText.setText(OpenVPNService.a(diffOutBytes/2, true, getResources()));
      upBandwidthText.setText(OpenVPNService.a(outBytes, false, getResources()));
      downstreamText.setText(OpenVPNService.a(diffInBytes/2, true, getResources()));
      downBandwidthText.setText(OpenVPNService.a(inBytes, false, getResources()));
      // total_transmitted gains the interval's diffOutBytes + diffInBytes, as the other two are
      // totals since connecting.
      Prefs.putLong("total_transmitted", Prefs.getLong("total_transmitted", 0L)+(diffOutBytes+diffInBytes));
      // Logs the same halved incoming value that downstreamText shows.
      Log.i("731my:statistics", OpenVPNService.a(diffInBytes/2, true, getResources()));
   }

   /**
    * When false, the button is disabled and recolored, but its text stays whatever it was set to
    * last.
    */
   void updateConnectButton(final boolean bool)
   {
      disconnectButton.setEnabled(bool);
      if (bool) {
         disconnectButton.setText(getString(R.string.disconnect));
         disconnectButton.setTextColor(getResources().getColor(R.color.red));
         disconnectButton.setBackgroundResource(R.drawable.disconnect_button_enable);
      }
      else {
         disconnectButton.setTextColor(getResources().getColor(R.color.white));
         disconnectButton.setBackgroundResource(R.drawable.disconnect_button_disable);
      }
   }

   void findViews()
   {
      // All views are looked up here, so this must run before bindListeners and
      // updateConnectButton, which would otherwise use null fields.
      disconnectButton = (Button) findViewById(R.id.disconnect);
      statisticsLayout = (RelativeLayout) findViewById(R.id.statistics);
      upstreamText = (TextView) findViewById(R.id.upstream);
      upBandwidthText = (TextView) findViewById(R.id.up_bandwidth);
      downstreamText = (TextView) findViewById(R.id.downstream);
      downBandwidthText = (TextView) findViewById(R.id.down_bandwidth);
      speedTestButton = (Button) findViewById(R.id.speed_test);
      backButton = (ImageView) findViewById(R.id.back_button);
   }

   void bindListeners()
   {
      disconnectButton.setOnClickListener(this::onDisconnectClick);
      speedTestButton.setOnClickListener(this::openSpeedTest);
      backButton.setOnClickListener(this::onBackClick);
   }

   void setupRateDialog()
   {
      rateDialog = new Dialog(this);
      rateDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
      rateDialog.setContentView(R.layout.rate_us_dialog);
      ((TextView) rateDialog.findViewById(R.id.rate_us_message))
         .setText(Html.fromHtml(getString(R.string.rate_us_message)));
      final RatingBar ratingBar = (RatingBar) rateDialog.findViewById(R.id.ratingBar);
      ratingBar.setOnClickListener(this::onRatingBarClick);
      // The RatingBar progress drawable has three layers: 2 is the filled stars, tinted yellow,
      // and 0 and 1 are tinted light grey.
      final LayerDrawable stars = (LayerDrawable) ratingBar.getProgressDrawable();
      stars.getDrawable(2).setColorFilter(getResources().getColor(R.color.yellow),
         PorterDuff.Mode.SRC_ATOP);
      stars.getDrawable(1).setColorFilter(getResources().getColor(R.color.lighter_grey),
         PorterDuff.Mode.SRC_ATOP);
      stars.getDrawable(0).setColorFilter(getResources().getColor(R.color.lighter_grey),
         PorterDuff.Mode.SRC_ATOP);
      rateDialog.findViewById(R.id.rate_app).setOnClickListener(this::rateApp);
   }

   void setupShareDialog()
   {
      shareDialog = new Dialog(this);
      shareDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
      shareDialog.setContentView(R.layout.share_app_dialog);
      final RelativeLayout shareButton =
         (RelativeLayout) shareDialog.findViewById(R.id.share_dialog);
      shareButton.setOnClickListener(this::shareApp);
   }

   void showShareDialog()
   {
      // Shows the dialog only once it exists, while the activity is not finishing and the dialog
      // is not already showing; the event is logged only when it actually appears.
      if (shareDialog!=null && !isFinishing() && !shareDialog.isShowing()) {
         shareDialog.show();
         Answers.getInstance().logCustom(new CustomEvent("share app dialog shown"));
      }
   }

   // Life cycle
   // ------------------------------------------------------------------------

   @Override
   protected void onActivityResult(final int requestCode, final int resultCode,
                                   final Intent data)
   {
      super.onActivityResult(requestCode, resultCode, data);
      // 70 is the request code used by startVpn, which also calls this method directly with
      // RESULT_OK and null data when permission is already granted.
      if (requestCode==70) {
         if (resultCode==RESULT_OK) {
            try {
               s.e(this, vpnProfile);
            }
            catch (final Exception e) {
               // A failure in s.e goes only to Crashlytics; v.a still runs with the same profile.
               Crashlytics.logException(e);
            }
            v.a(vpnProfile, getBaseContext());
         }
         else if (resultCode==RESULT_CANCELED) {
            w.a("USER_VPN_PERMISSION_CANCELLED", "",
               R.string.state_user_vpn_permission_cancelled, ConnectionStatus.LEVEL_NOTCONNECTED);
            if (Build.VERSION.SDK_INT>=24) w.a(R.string.nought_alwayson_warning);
            // A cancelled permission request closes the screen after recording the cancelled
            // state.
            finish();
         }
      }
   }

   @Override
   public void onBackPressed()
   {
      // Back presses while not connected go in two steps: the first shows a toast and raises the
      // count to 2, and the second disconnects and finishes. While "CONNECTED", back acts normally
      // and onDestroy then leaves the connection up.
      if (backPressCount==2 && !w.b().equals("CONNECTED")) {
         Log.i("731my:last:state:in", w.b());
         disconnectVpn();
         resetConnectButton();
         finish();
      }
      else if (w.b().equals("CONNECTED")) {
         super.onBackPressed();
      }
      else {
         Toast.makeText(this, "Click again to disconnect", Toast.LENGTH_SHORT).show();
         backPressCount++;
      }
   }

   @Override
   protected void onCreate(final Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
      setContentView(R.layout.activity_connect);
      intent = getIntent();
      new Handler().post(this::initAds);
      // StrictMode here detects all VM policy violations and only logs them.
      StrictMode.setVmPolicy(
         new StrictMode.VmPolicy.Builder()
            .detectAll()
            .penaltyLog()
            .build()
      );
      findViews();
      bindListeners();
      // The two listeners passed here are passed to w.b in onDestroy; dropping either call leaves
      // the pair unmatched.
      w.a(statusListener);
      w.a(stateListener);
      // apiService must exist before the server fetch below enqueues its call.
      apiService = ApiClient.createRetrofit(this).create(ServerApi.class);
      if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
         getWindow().setStatusBarColor(getResources().getColor(R.color.blue));
         getWindow().setNavigationBarColor(getResources().getColor(R.color.blue));
      }
      if (w.a()) updateConnectButton(true);
      else updateConnectButton(false);
      // Any broadcast of disconnectAction closes this screen; the receiver is unregistered in
      // onDestroy.
      disconnectReceiver = new BroadcastReceiver() {
         @Override
         public void onReceive(final Context context, final Intent intent)
         {
            runOnUiThread(() -> finishActivity());
         }

         private void finishActivity()
         {
            finish();
         }
      };
      final IntentFilter disconnectFilter = new IntentFilter(disconnectAction);
      registerReceiver(disconnectReceiver, disconnectFilter);
      setupRateDialog();
      setupShareDialog();
      // Ads
      final RelativeLayout mAdView = (RelativeLayout) findViewById(R.id.adView);
      adView = new AdView(this);
      adView.setAdUnitId(App.getBannerUnit());
      adView.setAdSize(AdSize.SMART_BANNER);
      mAdView.addView(adView);
      final AdRequest adRequest = new AdRequest.Builder().build();
      adView.loadAd(adRequest);
      interstitialAd = new InterstitialAd(this);
      interstitialAd.setAdUnitId(App.getInterstitialUnit());
      interstitialAd.loadAd(new AdRequest.Builder().build());
      // Each closed interstitial triggers a new load, so a fresh ad can be ready for the next
      // "CONNECTED" state.
      interstitialAd.setAdListener(new AdListener() {
         @Override
         public void onAdClosed()
         {
            super.onAdClosed();
            interstitialAd.loadAd(new AdRequest.Builder().build());
         }

         @Override
         public void onAdFailedToLoad(final int i)
         {
            super.onAdFailedToLoad(i);
            // Every failed load retries after 5000 ms, with no limit on attempts, while the
            // activity exists.
            new Handler().postDelayed(new Runnable() {
               @Override
               public void run()
               {
                  // The delayed retry is dropped once the activity is destroyed.
                  if (!isDestroyed()) interstitialAd.loadAd(new AdRequest.Builder().build());
               }
            }, 5000);
         }
      });
      if (intent!=null) {
         serverId = String.valueOf(intent.getIntExtra("id", 0));
         serverIp = intent.getStringExtra("ip");
         username = intent.getStringExtra("username");
         password = intent.getStringExtra("password");
         // The fetch is skipped only when serverIp equals the saved last_connected and w.a() is
         // true; with nothing saved the default "0" never matches a real ip, so the server is
         // fetched.
         if (!Prefs.getString("last_connected", "0").equals(serverIp) || !w.a()) {
            apiService.getServer(serverId).enqueue(new Callback<ApiResponse>() {
               @Override
               public void onResponse(final Call<ApiResponse> call, final Response<ApiResponse> response)
               {
                  if (response.isSuccessful()) {
                     final Server server = response.body().getData().getServer();
                     // A missing server, a false response.isSuccessful() or a call ending in the Throwable
                     // callback all finish the activity.
                     if (server==null) {
                        finish();
                        return;
                     }
                     final de.blinkt.openvpn.core.b_2 cp =
                        new de.blinkt.openvpn.core.b_2();
                     try {
                        // The server's config text is parsed through a StringReader; a parse
                        // failure lands in one of the catches below.
                        cp.a(new StringReader(server.getConfig()));
                        de.blinkt.openvpn.a_2 profile = cp.a();
                        profile.e = Build.MODEL;
                        // profile.h returns a string resource id, and anything other than
                        // no_error_found aborts through a RemoteException whose message is that
                        // string.
                        if (profile.h(ConnectActivity.this)!=R.string.no_error_found)
                           throw new RemoteException(getString(profile.h(ConnectActivity.this)));
                        profile.ae = getPackageName();
                        profile.C = username;
                        profile.B = password;
                        // The package list is rebuilt from empty: this app's package always, plus
                        // AppUtils.getAppPackages() only when getAppListMode() is 0.
                        profile.ab.clear();
                        profile.ab.add(getPackageName());
                        if (server.getAppListMode()==0) profile.ab.addAll(AppUtils.getAppPackages());
                        s.b(ConnectActivity.this, profile);
                        profile.h(ConnectActivity.this);
                        // This assignment comes before startVpn because the direct
                        // onActivityResult path reads vpnProfile at once.
                        vpnProfile = profile;
                        startVpn();
                        // last_connected is saved only after startVpn returns, so a failed parse
                        // or check keeps the old value and the next open fetches again.
                        Prefs.putString("last_connected", serverIp);
                     }
                     catch (final IOException e) {
                        // Parse and validation failures are only printed; unlike a failed
                        // response, they leave the screen open with nothing started.
                        e.printStackTrace();
                     }
                     catch (final de.blinkt.openvpn.core.b_2.a_2 e) {
                        e.printStackTrace();
                     }
                     catch (final RemoteException e) {
                        e.printStackTrace();
                     }
                     catch (final Exception e) {
                        e.printStackTrace();
                     }
                  }
                  else finish();
               }

               @Override
               public void onFailure(final Call<ApiResponse> call, final Throwable t)
               {
                  finish();
               }
            });
         }
      }
      else Log.i("731my:data", "no intent");
   }

   @Override
   protected void onDestroy()
   {
      // If the activity is destroyed and the vpn is not connected, stop the vpn service
      if (!w.b().equals("CONNECTED")) {
         // Like disconnectVpn, but it passes false to the remote call and writes no log line.
         s.b(this);
         if (vpnService!=null) {
            try {
               vpnService.b(false);
               Answers.getInstance().logCustom(new CustomEvent("Auto Disconnect"));
            }
            catch (final RemoteException e) {
               w.a(e);
            }
         }
      }
      // Pairs with registerReceiver in onCreate; unregistering a receiver that is not registered
      // throws IllegalArgumentException.
      unregisterReceiver(disconnectReceiver);
      w.b(statusListener);
      w.b(stateListener);
      super.onDestroy();
   }

   @Override
   protected void onPause()
   {
      super.onPause();
      // Releases the binding that onResume makes on every resume, connected yet or not.
      unbindService(serviceConnection);
   }

   @Override
   protected void onResume()
   {
      super.onResume();
      final Intent intent = new Intent(this, OpenVPNService.class);
      intent.setAction("de.blinkt.openvpn.START_SERVICE");
      // BIND_AUTO_CREATE creates the service if it is not running; the connection callback then
      // fills vpnService.
      bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
      this.intent = getIntent();
      // Resetting here means leaving and returning starts the two-press back sequence over.
      backPressCount = 1;
   }

   void dismissShareDialog()
   {
      if (shareDialog!=null && shareDialog.isShowing() && !isFinishing()) shareDialog.dismiss();
   }

   void showRateDialog()
   {
      if (rateDialog!=null && !isFinishing() && !rateDialog.isShowing()) {
         rateDialog.show();
         Answers.getInstance().logCustom(new CustomEvent("rate app dialog shown"));
      }
   }

   void dismissRateDialog()
   {
      if (rateDialog!=null && rateDialog.isShowing() && !isFinishing()) rateDialog.dismiss();
   }

   void startVpn()
   {
      // VpnService.prepare returns null when permission is already granted, and otherwise an
      // intent for the system consent screen.
      final Intent intent = VpnService.prepare(this);
      if (intent!=null) {
         w.a("USER_VPN_PERMISSION", "", R.string.state_user_vpn_permission,
            ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT);
         try {
            // The user's answer comes back through onActivityResult with code 70.
            startActivityForResult(intent, 70);
         }
         catch (final ActivityNotFoundException ane) {
            // Reached when no activity on the device can handle the consent intent.
            w.a(R.string.no_vpn_support_image);
         }
      }
      else onActivityResult(70, RESULT_OK, null);
   }

   void resetConnectButton()
   {
      updateConnectButton(false);
   }

   /**
    * On "CONNECTED" it shows at most one thing, in this order: a loaded interstitial, the rate
    * dialog if is_rating is unset, then the share dialog if has_shared is unset, otherwise only an
    * event. The back button becomes visible in every case.
    */
   w.d_2 stateListener = new w.d_2()
   {
      @Override
      public void a(final String msg)
      {
      }

      @Override
      public void a(final String state, final String logMessage, final int localizedResId,
                    final ConnectionStatus level)
      {
         if (state.equals("CONNECTED")) {
            runOnUiThread(new Runnable() {
               @Override
               public void run()
               {
                  if (interstitialAd!=null && interstitialAd.isLoaded()) interstitialAd.show();
                  else if (!Prefs.getBoolean("is_rating", false)) {
                     if (!isFinishing()) showRateDialog();
                  }
                  else if (!Prefs.getBoolean("has_shared", false)) {
                     if (!isFinishing()) showShareDialog();
                  }
                  else Answers.getInstance().logCustom(new CustomEvent("user sees nothing after connect"));
                  backButton.setVisibility(View.VISIBLE);
               }
            });
         }
         // Runs for every state update, not only "CONNECTED", so the button follows w.a() as the
         // connection changes.
         runOnUiThread(() -> updateConnectButton(w.a()));
      }
   };
}
