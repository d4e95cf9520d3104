// Stand-in for the VPN engine's config parser (its short names kept): reads OpenVPN config lines and
// makes a profile of them.
package de.blinkt.openvpn.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class b_2 {

    public static class a_2 extends Exception {
        public a_2(String message) {
            super(message);
        }
    }

    // Each option with the arguments of the last line that gives it.
    private final Map<String, List<String>> options = new HashMap<>();

    public void a(Reader reader) throws IOException {
        BufferedReader lines = new BufferedReader(reader);
        for (String line = lines.readLine(); line != null; line = lines.readLine()) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) continue;
            List<String> words = Arrays.asList(line.split("\\s+"));
            // A later line replaces an earlier one, while the VPN engine keeps every remote.
            options.put(words.get(0), words.subList(1, words.size()));
        }
    }

    public de.blinkt.openvpn.a_2 a() throws a_2 {
        de.blinkt.openvpn.a_2 profile = new de.blinkt.openvpn.a_2();
        List<String> remote = options.get("remote");
        if (remote != null) {
            if (remote.isEmpty()) throw new a_2("remote names no server");
            profile.serverName = remote.get(0);
        }
        return profile;
    }
}
