/*
 * Runs a scripted session against the app: one AppHost, each line of the calls file turned into a
 * bridge post or a customer tap, and every answer, page script, printer output and listener event
 * printed in order.
 */
package hu.sysaro.kassza;

import static org.robolectric.Shadows.shadowOf;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: mvn -B test -Dtest=AppRun -Dcalls=FILE. Each line of FILE, "PluginId.method {json}",
 * goes into the bridge as the web app posts it, and its answer is printed. "LKVevo.valasztas
 * {json}" and "LKVevo.megse {}" are the customer page's buttons.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {
    @Test public void run() throws Exception {
        try (AppHost host = new AppHost()) {
            Map<String, String> listeners = new LinkedHashMap<>();
            // Lines are read as UTF-8 from the path in the calls system property; if the property
            // is unset, Paths.get throws.
            for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")), StandardCharsets.UTF_8)) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                // The name runs to the first space and the rest is the options; a bare name, e.g.
                // "LKPrinter.disconnect", gets "{}".
                int sp = line.indexOf(' ');
                String name = sp < 0 ? line : line.substring(0, sp);
                String options = sp < 0 ? "{}" : line.substring(sp + 1).trim();
                if (name.startsWith("LKVevo.")) {
                    host.customerTaps(name.substring("LKVevo.".length()), options);
                    System.out.println(name + " " + options);
                } else if (name.endsWith(".addListener")) {
                    // Keyed by callbackId and labelled with the event name in place of
                    // addListener, e.g. "LKSoftPos.addListener" with eventName "status" is
                    // labelled "LKSoftPos.status"; options without eventName throw.
                    listeners.put(host.post(name, options), name.replace("addListener", new JSONObject(options).getString("eventName")));
                    System.out.println(name + " -> listening");
                } else {
                    System.out.println(name + " -> " + host.call(name, options));
                }
                if (name.equals("LKVevoKijelzo.show")) {
                    // The page load is finished by hand, then the page's last evaluated script is
                    // printed.
                    host.finishPageLoad();
                    System.out.println("  page <- " + shadowOf(host.page()).getLastEvaluatedJavascript());
                }
                if (name.equals("LKPrinter.write")) {
                    // Gives the copy thread time; printed is never reset, so every write prints
                    // all bytes sent since the start.
                    Thread.sleep(200);
                    System.out.println("  printer received: " + shown(host.printed.toByteArray()));
                }
                // After every line each listener is stepped for 200 ms, and events removes what it
                // returns, so nothing is printed twice.
                for (Map.Entry<String, String> l : listeners.entrySet()) {
                    for (JSONObject e : host.events(l.getKey(), 200)) System.out.println(l.getValue() + " event -> " + e);
                }
            }
        }
    }

    /** Printable text as it is, anything else as hex. */
    private static String shown(byte[] b) {
        StringBuilder hex = new StringBuilder();
        boolean text = true;
        for (byte x : b) {
            hex.append(String.format("%02x", x & 0xff));
            // text stays true only if every byte is printable ASCII, CR or LF: "AB\n" prints as
            // is, while {0x1b, 0x40} prints as 1b40, and an empty array prints as an empty string.
            text &= (x >= 0x20 && x < 0x7f) || x == '\n' || x == '\r';
        }
        return text ? new String(b, StandardCharsets.US_ASCII) : hex.toString();
    }
}
