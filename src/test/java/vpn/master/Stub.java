package vpn.master;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import vpn.master.Native.App;

/** Tells the stub API server how to answer: "ok", "error" (500) or "drop" (no answer). */
final class Stub {
    static void mode(String mode) throws IOException {
        // Blocks until set; the mode holds for every later call until changed.
        new OkHttpClient().newCall(new Request.Builder().url(App.ServerLink() + "stub/mode/" + mode).build()).execute().close();
    }
}
