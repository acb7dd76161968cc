/*
 * Checks that a started host registers the seven named plugins with the bridge and answers a call
 * made through it, and that the WebView's layer type depends on the WebView version string the
 * host is given.
 */
package hu.sysaro.kassza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test public void startRegistersTheSevenPluginsAndAnswersThroughTheBridge() throws Exception {
        try (AppHost host = new AppHost()) {
            for (String id : new String[] {"LKPrinter", "LKBuiltinPrinter", "LKSoftPos", "LKVevoKijelzo",
                    "EcrJota", "Sam4s", "AppUpdate"}) {
                assertNotNull(id, host.controller.get().getBridge().getPlugin(id));
            }
            // The spaces around the IP are trimmed, and the IP is echoed back with the port; an
            // empty IP is rejected with a Hungarian message.
            JSONObject ok = host.data("EcrJota.configure", "{\"ip\":\" 127.0.0.1 \",\"port\":1001}");
            assertEquals("{\"ok\":true,\"ip\":\"127.0.0.1\",\"port\":1001}", ok.toString());
            assertEquals("Hiányzó IP cím.", host.error("EcrJota.configure", "{\"ip\":\"\"}").getString("message"));
        }
    }

    @Test public void aWebViewVersionWithoutLeadingDigitsGetsTheSoftwareLayer() throws Exception {
        // "dev" has no leading digits and gets the software layer, while a version that starts
        // with digits gets some other layer type.
        try (AppHost host = new AppHost("dev")) {
            assertEquals(View.LAYER_TYPE_SOFTWARE, host.webView.getLayerType());
        }
        try (AppHost host = new AppHost("120.0.6099.0")) {
            assertNotEquals(View.LAYER_TYPE_SOFTWARE, host.webView.getLayerType());
        }
    }
}
