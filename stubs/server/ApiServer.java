// Stand-in for the app's API server, which no registry serves. HTTPS on 127.0.0.1 with the given
// keystore: v2/servers and v2/server/{id} from the data file (one server's JSON a line), and
// speedtest, the address of the speed test endpoint, which a second, plain HTTP port serves (GET
// streams bytes, POST reads the whole body, then answers). stub/mode/{ok|error|drop} makes the API
// answer as usual, answer 500, or drop the connection, for the tests of the app's error paths.
// Run: java ApiServer.java <keystore.p12> <password> <api port> <speed test port> <data file>
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ApiServer {
    private static final Pattern ID = Pattern.compile("\"id\"\\s*:\\s*(\\d+)");
    private static final int DOWNLOAD_BYTES = 4 * 1024 * 1024;
    private static final long ROUND_TRIP_MILLIS = 400;
    private static volatile String mode = "ok";

    public static void main(String[] args) throws Exception {
        char[] password = args[1].toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[0])) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        List<String> servers = Files.readAllLines(Path.of(args[4]));
        String speedTestUrl = "http://127.0.0.1:" + args[3] + "/speed";

        HttpsServer api = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[2])), 0);
        api.setHttpsConfigurator(new HttpsConfigurator(ssl));
        api.createContext("/v2/servers", api(exchange -> "{\"servers\":" + servers + "}"));
        api.createContext("/v2/server/", api(exchange -> {
            String id = exchange.getRequestURI().getPath().substring("/v2/server/".length());
            return "{\"server\":" + servers.stream().filter(line -> {
                Matcher m = ID.matcher(line);
                return m.find() && m.group(1).equals(id);
            }).findFirst().orElse("null") + "}";
        }));
        api.createContext("/speedtest", api(exchange -> "{\"upload\":\"" + speedTestUrl + "\"}"));
        api.createContext("/stub/mode/", exchange -> {
            mode = exchange.getRequestURI().getPath().substring("/stub/mode/".length());
            send(exchange, 200, mode);
        });
        api.setExecutor(Executors.newCachedThreadPool());
        api.start();

        HttpServer speed = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[3])), 0);
        speed.createContext("/speed", exchange -> {
            exchange.getRequestBody().readAllBytes();
            // Paces the transfers to a few a second, as a slow link would: JSpeedTest's report timer
            // reads the list of finished transfers unguarded, and fails the run when one ends then.
            sleep(ROUND_TRIP_MILLIS);
            if (exchange.getRequestMethod().equals("POST")) {
                exchange.sendResponseHeaders(200, -1);
            } else {
                exchange.sendResponseHeaders(200, DOWNLOAD_BYTES);
                byte[] chunk = new byte[64 * 1024];
                try (OutputStream out = exchange.getResponseBody()) {
                    for (int sent = 0; sent < DOWNLOAD_BYTES; sent += chunk.length) out.write(chunk);
                }
            }
            exchange.close();
        });
        speed.setExecutor(Executors.newCachedThreadPool());
        speed.start();
        System.out.println("API on https://127.0.0.1:" + args[2] + "/, speed test on " + speedTestUrl);
    }

    interface Data {
        String of(HttpExchange exchange);
    }

    // Wraps what a path serves as {"Status":true,"Data":...}, or fails as the mode says.
    private static HttpHandler api(Data data) {
        return exchange -> {
            if (mode.equals("drop")) throw new IOException("dropped on purpose");
            if (mode.equals("error")) send(exchange, 500, "{\"Status\":false}");
            else send(exchange, 200, "{\"Status\":true,\"Data\":" + data.of(exchange) + "}");
        };
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
