package vpn.master.network;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.TrafficStats;

import c.aa;
import c.ac;
import c.c_2;
import c.u;

import com.google.a.g;

import e.m;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.SocketFactory;

import vpn.master.Native.App;

public class ApiClient {

    public static m createRetrofit(final Context context) {
        new g().a("yyyy-MM-dd'T'HH:mm:ssZ").a();

        c.x client;
        c.b.a_2 httpLoggingInterceptor = new c.b.a_2().a(c.b.a_2.a_3.BASIC);

        /* ssl config */
        List<c.k> specs = Collections.singletonList(new c.k.a_2(c.k.c_4)
                .a(c.af.TLS_1_2, c.af.TLS_1_1, c.af.TLS_1_0)
                .a(c.h.aX, c.h.bi, c.h.ay, c.h.az)
                .a());


        /* http client config */
        client = new c.x.a_2()
                .a(new u() {
                    @Override
                    public ac a(u.a_2 chain) throws IOException {
                        aa request = chain.a().e().a();
                        aa newRequest;
                        try {
                            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                            newRequest = request.e().a("package-name", packageInfo.packageName)
                                    .a("version", packageInfo.versionName)
                                    .a("version-code", String.valueOf(packageInfo.versionCode)).a();
                        } catch (PackageManager.NameNotFoundException e) {
                            newRequest = request.e().a("package-name", context.getPackageName()).a();
                        }
                        return chain.a(newRequest);
                    }
                })
                .a(httpLoggingInterceptor)
                .a(15, TimeUnit.SECONDS)
                .a(specs)
                .a(new SocketFactory() {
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
                .a(new c_2(context.getCacheDir(), 10 * 1024 * 1024))
                .a();

        return new m.a_2().a(App.ServerLink()).a(client).a(e.a.a.a_2.a()).a();
    }
}
