/*
 * Builds the Retrofit instance for the server API. Requests go through an OkHttp client that first
 * adds app identity headers and then logs each call at BASIC level. The client also limits TLS
 * versions and cipher suites, tags sockets for Android traffic statistics, and caches responses on
 * disk. Replies are parsed with a default Gson converter, and the base URL comes from the native
 * App.ServerLink().
 */
package vpn.master.network;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.TrafficStats;

import okhttp3.Cache;
import okhttp3.CipherSuite;
import okhttp3.ConnectionSpec;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.TlsVersion;
import okhttp3.logging.HttpLoggingInterceptor;

import com.google.gson.GsonBuilder;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.SocketFactory;

import vpn.master.Native.App;

public class ApiClient {

    public static Retrofit createRetrofit(final Context context) {
        new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").create();

        OkHttpClient client;
        HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BASIC);

        /* ssl config */
        List<ConnectionSpec> specs = Collections.singletonList(new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                .tlsVersions(TlsVersion.TLS_1_2, TlsVersion.TLS_1_1, TlsVersion.TLS_1_0)
                .cipherSuites(CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256, CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256, CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384, CipherSuite.TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384)
                .build());


        /* http client config */
        client = new OkHttpClient.Builder()
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Interceptor.Chain chain) throws IOException {
                        // The headers come from this app's own PackageInfo. If the lookup throws
                        // NameNotFoundException, only package-name is sent, taken from the
                        // context's package name.
                        Request request = chain.request().newBuilder().build();
                        Request newRequest;
                        try {
                            // This runs inside intercept, so PackageManager is queried once per
                            // request.
                            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                            newRequest = request.newBuilder().addHeader("package-name", packageInfo.packageName)
                                    .addHeader("version", packageInfo.versionName)
                                    .addHeader("version-code", String.valueOf(packageInfo.versionCode)).build();
                        } catch (PackageManager.NameNotFoundException e) {
                            newRequest = request.newBuilder().addHeader("package-name", context.getPackageName()).build();
                        }
                        return chain.proceed(newRequest);
                    }
                })
                .addInterceptor(httpLoggingInterceptor)
                .connectTimeout(15, TimeUnit.SECONDS)
                .connectionSpecs(specs)
                .socketFactory(new SocketFactory() {
                    // Each overload creates the socket through the platform default factory and
                    // then sets the calling thread's TrafficStats tag to 1. The tag is not cleared
                    // here, so it stays on that thread for later traffic.
                    private SocketFactory delegate = SocketFactory.getDefault();

                    @Override
                    public Socket createSocket() throws IOException {
                        Socket socket = delegate.createSocket();
                        TrafficStats.setThreadStatsTag(1);
                        return socket;
                    }

                    @Override
                    public Socket createSocket(String host, int port) throws IOException {
                        Socket socket = delegate.createSocket(host, port);
                        TrafficStats.setThreadStatsTag(1);
                        return socket;
                    }

                    @Override
                    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
                        Socket socket = delegate.createSocket(host, port, localHost, localPort);
                        TrafficStats.setThreadStatsTag(1);
                        return socket;
                    }

                    @Override
                    public Socket createSocket(InetAddress host, int port) throws IOException {
                        Socket socket = delegate.createSocket(host, port);
                        TrafficStats.setThreadStatsTag(1);
                        return socket;
                    }

                    @Override
                    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
                        Socket socket = delegate.createSocket(address, port, localAddress, localPort);
                        TrafficStats.setThreadStatsTag(1);
                        return socket;
                    }
                })
                .cache(new Cache(context.getCacheDir(), 10 * 1024 * 1024))
                .build();

        // Retrofit requires the native base URL to end with a slash, and relative paths in
        // ServerApi such as v2/servers resolve against it. The cache set above holds 10 * 1024 *
        // 1024 = 10,485,760 bytes in the app cache directory. Only the connect timeout differs
        // from OkHttp's defaults.
        return new Retrofit.Builder().baseUrl(App.ServerLink()).client(client).addConverterFactory(GsonConverterFactory.create()).build();
    }
}
