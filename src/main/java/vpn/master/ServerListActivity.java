/*
 * Shows a list of VPN servers fetched from the API, with pull-to-refresh and toolbar buttons for
 * refresh, speed test, sharing, rating and automatic server choice. onCreate loads the native
 * library, registers a listener with w, builds the API client, binds views, gives the adapter the
 * servers list, starts the first load and only then wires the listeners. loadServers fetches
 * asynchronously. On success it refills the list sorted by distance and then client count; on
 * failure it retries after 500 ms while a network is connected. Tapping a server, or the server
 * that findServer picks, opens ConnectActivity with that server's id, address and credentials.
 */
package vpn.master;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.crashlytics.android.answers.ShareEvent;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import io.fabric.sdk.android.Fabric;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.w;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import super_vpn.proxy.unblock.fast_vpn.R;

import vpn.master.Native.App;
import vpn.master.adapter.ServerAdapter;
import vpn.master.api.ServerApi;
import vpn.master.model.ApiResponse;
import vpn.master.model.Server;
import vpn.master.network.ApiClient;
import vpn.master.utils.AppUtils;

public class ServerListActivity extends AppCompatActivity {

    /**
     * Created once in onCreate and handed to the adapter. loadServers clears and refills this same
     * list object and then notifies the adapter, rather than assigning a new list.
     */
    List<Server> servers;
    ListView serversList;
    ServerAdapter adapter;
    SwipeRefreshLayout swipeRefresh;
    AdView adView;
    View toolbarView;

    ImageView refreshButton;
    ImageView speedTestButton;
    ImageView shareButton;
    ImageView rateButton;
    ImageView smartConnectButton;

    /**
     * Retrofit service built in onCreate from ApiClient and used by every loadServers call.
     */
    ServerApi api;


    /**
     * Registered with w.a in onCreate and removed with w.b in onDestroy. The four-argument
     * callback only redraws the list; the one-argument callback does nothing.
     */
    w.d_2 vpnListener = new w.d_2() {
        @Override
        public void a(String name) {
        }

        // The null check matters because the listener is registered in onCreate before the adapter
        // is created, so a callback can arrive while adapter is still null.
        void refreshList() {
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }

        @Override
        public void a(String state, String s, int localizedResId, ConnectionStatus level) {
            // Adapter notifications must run on the UI thread, so the refresh is posted there
            // whatever thread delivers the callback.
            runOnUiThread(() -> {
                refreshList();
            });
        }
    };

    /**
     * Used by findServer, where getPing holds the load score set just before sorting. Ascending
     * order puts the nearest server first. For example, two servers at distance 3.0 with scores 40
     * and 25 sort the 25 first.
     */
    private static int compareServers(Server lhs, Server rhs) {
        // Ping breaks only exact ties in distance.
        int distanceCompare = Float.compare(lhs.getDistance(), rhs.getDistance());
        if (distanceCompare == 0) {
            return Float.compare(lhs.getPing(), rhs.getPing());
        }
        return distanceCompare;
    }


    /**
     * Starts the search at a score limit of 70. If findServer returns null, the tap does nothing.
     */
    private void onSmartConnectClick(View view) {
        Server server = findServer(70);
        if (server != null) {
            connectTo(server);
        }
    }

    /**
     * The row position is used directly as an index into servers, the same list the adapter was
     * built with.
     */
    private void onServerClick(AdapterView<?> parent, View view, int position, long id) {
        connectTo(servers.get(position));
    }

    /**
     * Logs a connect event tagged with the server's country before starting ConnectActivity.
     */
    private void connectTo(Server server) {
        Answers.getInstance().logCustom(new CustomEvent("connect").a("country", server.getCountry()));
        Intent intent = new Intent(ServerListActivity.this, ConnectActivity.class);
        intent.putExtra("id", server.getServerId());
        intent.putExtra("ip", server.getIp());
        intent.putExtra("username", server.getUsername());
        intent.putExtra("password", server.getPassword());
        startActivity(intent);
    }

    // Keeps servers whose score is within the limit, raising the limit by 5 until one is found.
    private Server findServer(int preferred_ping) {
        // This stops the recursion. Starting from 70, the search tries limits 70, 75, 80, 85, 90
        // and 95, then returns null at 100.
        if (preferred_ping >= 100) {
            return null;
        }
        // Servers are removed from a new list, so the displayed list keeps its entries. The Server
        // objects are shared, though, so setPing on a kept server changes the object shown in the
        // list.
        List<Server> candidate_servers = new ArrayList<>();
        candidate_servers.addAll(servers);
        // i advances only when an element is kept, because remove shifts the next element into
        // index i.
        for (int i = 0; i < candidate_servers.size();) {
            float percent = AppUtils.calculateScore(candidate_servers.get(i).getCapacity(),
                    candidate_servers.get(i).getClients()) ;

            // With a limit of 70, a server scoring 82 is dropped, while one scoring 64 is kept and
            // its score is stored via setPing for the tie-break.
            if (percent > preferred_ping) {
                candidate_servers.remove(i);
            }
            else {
                candidate_servers.get(i).setPing(percent);
                i++;
            }
        }
        // No server scored within the limit, so the search repeats with a limit 5 higher.
        if (candidate_servers.size() == 0)
            return findServer(preferred_ping + 5);
        Collections.sort(candidate_servers, (lhs, rhs) -> {
            return compareServers(lhs, rhs);
        });
        for (int i = 0; i < candidate_servers.size(); i++) {
            Log.i("731my:server", "distance : " + candidate_servers.get(i).getDistance() + ", percentage : " + candidate_servers.get(i).getPing());
        }
        // The first element is the nearest qualifying server, with the lower score winning ties.
        return candidate_servers.get(0);

    }

    private void rateApp(View view) {
        AppUtils.openStoreListing(ServerListActivity.this);
    }

    /**
     * The share text is the share_app_text format filled with the app name. The share event is
     * tagged as coming from the action bar.
     */
    private void shareApp(View view) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, String.format(getString(R.string.share_app_text), getString(R.string.app)));
        startActivity(Intent.createChooser(share, "Share Super VPN"));
        Answers.getInstance().logShare(new ShareEvent().putMethod("action bar"));
    }

    private void openSpeedTest(View view) {
        Intent i = new Intent(ServerListActivity.this, SpeedTestActivity.class);
        startActivity(i);
    }

    private void onRefreshClick(View view) {
        loadServers();
    }

    /**
     * Must run after toolbarView is set in onCreate. The five toolbar buttons are looked up inside
     * the custom action bar view, not the content layout.
     */
    private void bindViews(){
        serversList = (ListView) findViewById(R.id.servers_list);
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.pullToRefresh);

        refreshButton = (ImageView) toolbarView.findViewById(R.id.refresh);
        speedTestButton = (ImageView) toolbarView.findViewById(R.id.speedtest);
        shareButton = (ImageView) toolbarView.findViewById(R.id.share_app);
        rateButton = (ImageView) toolbarView.findViewById(R.id.rate_app);
        smartConnectButton = (ImageView) toolbarView.findViewById(R.id.smart_connect);
    }

    /**
     * Called last in onCreate, after bindViews has filled every field these listeners attach to.
     */
    private void setListeners() {
        swipeRefresh.setOnRefreshListener(this::onSwipeRefresh);
        serversList.setOnItemClickListener(this::onServerClick);
        refreshButton.setOnClickListener(this::onRefreshClick);
        speedTestButton.setOnClickListener(this::openSpeedTest);
        shareButton.setOnClickListener(this::shareApp);
        rateButton.setOnClickListener(this::rateApp);
        smartConnectButton.setOnClickListener(this::onSmartConnectClick);
    }

    /**
     * Returns true only when there is an active network and it reports connected. The load failure
     * path uses this to choose between retrying and showing a toast.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Goes through the 500 ms delayed retry rather than loading at once.
     */
    private void onSwipeRefresh(){
        retryLoad();
    }

    /**
     * The spinner starts and the refresh button is disabled until a callback restores both, so the
     * button cannot start a second request while one is pending.
     */
    public void loadServers(){
        swipeRefresh.setRefreshing(true);
        refreshButton.setEnabled(false);

        api.getServers().enqueue(new Callback<ApiResponse>() {
            // Ordering for fetched servers: distance ascending, with the lower client count
            // winning ties. For example, two servers at equal distance with 12 and 5 clients sort
            // the 5 first.
            private int compareServers(Server lhs, Server rhs) {
                int distanceCompare = Float.compare(lhs.getDistance(), rhs.getDistance());
                if (distanceCompare == 0) {
                    return lhs.getClients() - rhs.getClients();
                }
                return distanceCompare;
            }
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                ApiResponse apiResponse = response.body();
                if (response.isSuccessful()) {
                    // A successful HTTP response whose body is null or whose status is false
                    // leaves the old list in place, though the adapter is still notified.
                    if (apiResponse != null && apiResponse.getStatus()) {
                        servers.clear();
                        List<Server> servers_list = apiResponse.getData().getServers();
                        Collections.sort(servers_list, (lhs, rhs) -> compareServers(lhs,rhs));
                        servers.addAll(servers_list);
                    }
                    adapter.notifyDataSetChanged();
                }
                else {
                    // Non-2xx responses keep the current list and only show a toast; there is no
                    // retry on this path.
                    Toast.makeText(ServerListActivity.this,
                            getString(R.string.we_face_an_issue_in_the_main_server), Toast.LENGTH_SHORT).show();
                }

                // Both branches reach this point, so the spinner and the button are restored after
                // every response.
                swipeRefresh.setRefreshing(false);
                refreshButton.setEnabled(true);
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                swipeRefresh.setRefreshing(false);
                refreshButton.setEnabled(true);

                // The error is reported first. While connected, retryLoad is called again, so a
                // server that keeps failing is retried every 500 ms until it answers or the
                // activity is destroyed.
                Crashlytics.logException(t);
                if (isNetworkAvailable() ) {
                    retryLoad();
                }
                else
                    Toast.makeText(ServerListActivity.this,
                            getString(R.string.network_not_available), Toast.LENGTH_SHORT).show();

            }
        });
    }

    public void retryLoad(){
        // The 500 ms delay keeps failed loads from retrying in a tight loop; a destroyed activity
        // loads no more.
        new Handler().postDelayed(() -> {
            if (!isDestroyed())
                loadServers();
        }, 500);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_server_list);
        // The action bar shows only the custom action_bar layout, whose buttons bindViews later
        // finds through toolbarView.
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setCustomView(R.layout.action_bar);

        Fabric.with(this, new Crashlytics());

        // Every VM policy violation is detected and only logged.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectAll().penaltyLog().build());
        try {
            // If the native library cannot load, the store listing opens and the activity
            // finishes; the rest of onCreate, which calls into the library, is skipped.
            System.loadLibrary("app");
        } catch (UnsatisfiedLinkError e) {
            AppUtils.openStoreListing(ServerListActivity.this);
            finish();
            return;
        }

        // Registered before the adapter exists, which is why refreshList null-checks it.
        w.a(vpnListener);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.red));
            getWindow().setNavigationBarColor(getResources().getColor(R.color.red));
        }
        // Must be read before bindViews, which searches this view for the toolbar buttons.
        toolbarView = getSupportActionBar().getCustomView();
        api = ApiClient.createRetrofit(this).create(ServerApi.class);
        servers = new ArrayList<>();
        bindViews();
        swipeRefresh.setColorSchemeResources(R.color.red);

        // A smart banner is added to the adView container and loaded with a default request.
        RelativeLayout adContainer = (RelativeLayout) findViewById(R.id.adView);
        adView = new AdView(this);
        adView.setAdUnitId(App.getServerListBannerUnit());
        adView.setAdSize(AdSize.SMART_BANNER);
        adContainer.addView(adView);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        adView.loadAd(adRequest);

        // The adapter is attached before loadServers, so the first response has an adapter to
        // notify.
        adapter = new ServerAdapter(this, servers);
        serversList.setAdapter(adapter);
        loadServers();
        setListeners();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the listener so w stops calling into this destroyed activity.
        w.b(vpnListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
