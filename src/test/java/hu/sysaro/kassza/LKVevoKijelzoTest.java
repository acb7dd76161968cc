/*
 * Tests the customer-display plugin through AppHost, with a fresh host for each test. Each test
 * calls a plugin method by its "Plugin.method" name with a JSON argument, then checks one of three
 * things: the returned data or error, the Presentation dialog that Robolectric records, or the
 * JavaScript last evaluated in the host's page. Together the tests cover finding the display,
 * holding state pushes until the page has loaded, dismissing the display and turning the page's
 * messages into listener events.
 */
package hu.sysaro.kassza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Presentation;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;

@RunWith(RobolectricTestRunner.class)
public class LKVevoKijelzoTest {
    private AppHost host;

    @Before public void start() throws Exception { host = new AppHost(); }

    @After public void stop() throws Exception { host.close(); }

    /**
     * Gives the most recent script evaluated on host.page(), or null while none has been
     * evaluated.
     */
    private String pushed() { return shadowOf(host.page()).getLastEvaluatedJavascript(); }

    @Test public void isAvailableNamesThePresentationDisplay() throws Exception {
        assertEquals("{\"available\":true,\"name\":\"HDMI\"}", host.data("LKVevoKijelzo.isAvailable", "{}").toString());
        // Once the display under host.displayId is removed, isAvailable reports false and show
        // fails with the NO_DISPLAY code.
        ShadowDisplayManager.removeDisplay(host.displayId);
        assertFalse(host.data("LKVevoKijelzo.isAvailable", "{}").getBoolean("available"));
        assertEquals("NO_DISPLAY", host.error("LKVevoKijelzo.show", "{}").getString("code"));
    }

    @Test public void showPushesTheLatestStateOnceThePageHasLoaded() throws Exception {
        host.data("LKVevoKijelzo.show", "{\"allapot\":\"{\\\"osszeg\\\":100}\"}");
        Presentation shown = (Presentation) ShadowDialog.getLatestDialog();
        assertTrue(shown.isShowing());
        assertEquals(host.displayId, shown.getDisplay().getDisplayId());
        assertEquals("file:///android_asset/public/vevo-kijelzo.html", shadowOf(host.page()).getLastLoadedUrl());
        host.data("LKVevoKijelzo.show", "{\"allapot\":\"{\\\"osszeg\\\":200}\"}");
        // Two show calls arrive before the page load finishes, and still no script has been
        // evaluated.
        assertNull(pushed());

        host.finishPageLoad();
        // After the load only the latest state (200) is pushed and 100 is never sent; the state
        // JSON arrives escaped inside a JavaScript string literal.
        assertEquals("window.vevoAllapot(\"{\\\"osszeg\\\":200}\")", pushed());
        host.data("LKVevoKijelzo.show", "{\"allapot\":\"{\\\"osszeg\\\":300}\"}");
        // A later show reuses the open Presentation and pushes its state at once.
        assertSame(shown, ShadowDialog.getLatestDialog());
        assertEquals("window.vevoAllapot(\"{\\\"osszeg\\\":300}\")", pushed());
    }

    @Test public void hideDismissesThePresentation() throws Exception {
        host.data("LKVevoKijelzo.show", "{}");
        Presentation shown = (Presentation) ShadowDialog.getLatestDialog();
        host.data("LKVevoKijelzo.hide", "{}");
        assertFalse(shown.isShowing());
    }

    @Test public void theCustomersChoiceBecomesTheValasztasEvent() throws Exception {
        String listener = host.post("LKVevoKijelzo.addListener", "{\"eventName\":\"valasztas\"}");
        host.data("LKVevoKijelzo.show", "{}");
        host.finishPageLoad();
        host.customerTaps("valasztas", "{\"tip\":1499.5}");
        List<JSONObject> events = host.events(listener, 200);
        assertEquals(1, events.size());
        // The tip 1499.5 arrives as the whole number 1500.
        assertEquals("{\"tip\":1500}", events.get(0).getJSONObject("data").toString());

        // A negative tip, a non-numeric tip, a tip above 1000000, a message without a tip and text
        // that is not JSON must all produce no event.
        for (String bad : new String[] {"{\"tip\":-1}", "{\"tip\":\"NaN\"}", "{\"tip\":1000001}", "{\"osszeg\":5}", "nem json"}) {
            host.customerTaps("valasztas", bad);
        }
        assertTrue(host.events(listener, 200).isEmpty());

        // A megse message with null data becomes the event data {"megse":true}.
        host.customerTaps("megse", null);
        assertEquals("{\"megse\":true}", host.events(listener, 200).get(0).getJSONObject("data").toString());
    }
}
