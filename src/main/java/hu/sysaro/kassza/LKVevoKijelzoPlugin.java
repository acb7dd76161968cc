/*
 * Capacitor plugin that mirrors a JSON state string onto a secondary presentation display and
 * reports choices made there back to the app. isAvailable and show both look up the first
 * presentation-category display. show (re)creates a Presentation hosting a WebView that loads a
 * bundled page, then pushes the state into it, holding it back until the page has finished
 * loading. The page calls back through a JavaScript bridge, and each call becomes a "valasztas"
 * event for JS listeners. Every creation and teardown of the single shared presentation field runs
 * inside runOnUiThread runnables.
 */
package hu.sysaro.kassza;

import android.app.Activity;
import android.app.Presentation;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONObject;

@CapacitorPlugin(name = "LKVevoKijelzo")
public class LKVevoKijelzoPlugin extends Plugin {

    private static final String TAG = "LKVevoKijelzo";
    private static final String OLDAL = "file:///android_asset/public/vevo-kijelzo.html";
    /**
     * Upper bound for the tip sent by the page; larger values are dropped without an event.
     */
    private static final double MAX_TIP = 1_000_000;

    /**
     * The one presentation currently shown, or null; it is read and replaced only from UI-thread
     * runnables.
     */
    private VevoPresentation presentation;

    /** Az első elérhető prezentációs (vevő) kijelző, vagy null. */
    private Display keresKijelzo() {
        DisplayManager dm = (DisplayManager) getContext().getSystemService(Context.DISPLAY_SERVICE);
        if (dm == null) return null;
        Display[] ds = dm.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
        // With several presentation displays, index 0 wins; a null or empty array gives null.
        return (ds != null && ds.length > 0) ? ds[0] : null;
    }

    @PluginMethod
    public void isAvailable(PluginCall call) {
        Display d = keresKijelzo();
        JSObject r = new JSObject();
        // Never rejects: with no display it resolves with available false and an empty name.
        r.put("available", d != null);
        r.put("name", d != null ? d.getName() : "");
        call.resolve(r);
    }

    @PluginMethod
    public void show(PluginCall call) {
        // A missing "allapot" defaults to "{}"; the string is forwarded as is, never parsed here.
        String allapot = call.getString("allapot", "{}");
        Activity act = getActivity();
        if (act == null) { call.reject("Nincs aktív Activity.", "NO_ACTIVITY"); return; }
        act.runOnUiThread(new Runnable() {
            @Override public void run() {
                try {
                    Display d = keresKijelzo();
                    if (d == null) { call.reject("Nincs vevő-kijelző.", "NO_DISPLAY"); return; }
                    // The existing presentation is reused only while it is still showing on the
                    // display just found; if that display's id differs, the old one is dismissed
                    // and a new one is built.
                    boolean ujra = presentation == null || !presentation.isShowing()
                        || presentation.getDisplay() == null
                        || presentation.getDisplay().getDisplayId() != d.getDisplayId();
                    if (ujra) {
                        // Dismisses any stale presentation first so two never coexist.
                        zarUi();
                        presentation = new VevoPresentation(act, d);
                        presentation.show();
                    }
                    // On a freshly built presentation the page is still loading, so the state is
                    // parked in vart instead of being sent.
                    presentation.allapotBeallit(allapot);
                    call.resolve();
                } catch (Throwable t) {
                    Log.w(TAG, "show sikertelen: " + t);
                    // Clears the field after a failure so the next show starts from scratch.
                    zarUi();
                    call.reject("A vevő-kijelző nem indítható.", "SHOW_FAILED");
                }
            }
        });
    }

    @PluginMethod
    public void hide(PluginCall call) {
        Activity act = getActivity();
        // Resolves even without an Activity, leaving any presentation untouched.
        if (act == null) { call.resolve(); return; }
        act.runOnUiThread(new Runnable() {
            @Override public void run() { zarUi(); call.resolve(); }
        });
    }

    /** Lezárás a főszálon. */
    @Override
    protected void handleOnDestroy() {
        Activity act = getActivity();
        if (act != null) act.runOnUiThread(new Runnable() {
            @Override public void run() { zarUi(); }
        });
        // super runs immediately; the queued dismissal may happen afterwards.
        super.handleOnDestroy();
    }

    private void zarUi() {
        if (presentation != null) {
            // Errors from dismiss are swallowed so the field is always cleared.
            try { presentation.dismiss(); } catch (Throwable ignored) {}
            presentation = null;
        }
    }

    // ── Presentation + WebView ────────────────────────────────────
    private final class VevoPresentation extends Presentation {
        private WebView web;
        /**
         * Flips to true on the first onPageFinished and is never reset; vart keeps only the latest
         * state sent before that, so earlier ones are overwritten.
         */
        private boolean betoltve = false;
        private String vart;

        VevoPresentation(Context ctx, Display display) { super(ctx, display); }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            WebView wv = new WebView(getContext());
            WebSettings s = wv.getSettings();
            s.setJavaScriptEnabled(true);
            s.setAllowFileAccess(true);        // az asset oldal betöltéséhez
            s.setAllowFileAccessFromFileURLs(false);
            s.setAllowUniversalAccessFromFileURLs(false);
            s.setAllowContentAccess(false);
            s.setDomStorageEnabled(false);
            s.setGeolocationEnabled(false);
            wv.setBackgroundColor(0xFF123430);

            wv.setWebViewClient(new WebViewClient() {
                @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest r) {
                    return true; // semmilyen külső URL-betöltés
                }
                @Override public void onPageFinished(WebView view, String url) {
                    betoltve = true;
                    // Flushes the parked state once the page has loaded, then clears it so it is
                    // not sent twice.
                    if (vart != null) { kuld(vart); vart = null; }
                }
            });
            // Exposes Hid to the page as window.LKVevo.
            wv.addJavascriptInterface(new Hid(), "LKVevo");
            setContentView(wv, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            web = wv;
            wv.loadUrl(OLDAL);
        }

        void allapotBeallit(String json) {
            if (!betoltve) { vart = json; return; }
            kuld(json);
        }

        private void kuld(String json) {
            if (web == null) return;
            // JSONObject.quote turns the JSON into an escaped JS string literal, e.g. {"a":1}
            // becomes "{\"a\":1}", so the page receives text rather than evaluated code.
            web.evaluateJavascript("window.vevoAllapot(" + JSONObject.quote(json) + ")", null);
        }

        @Override
        public void onDetachedFromWindow() {
            if (web != null) {
                // Removing the bridge and nulling web makes any later kuld a no-op.
                try { web.removeJavascriptInterface("LKVevo"); web.destroy(); } catch (Throwable ignored) {}
                web = null;
            }
            super.onDetachedFromWindow();
        }
    }

    // ── JS-ből hívható (változó név "LKVevo") ─────────────────────
    private final class Hid {
        @JavascriptInterface
        public void valasztas(String j) {
            try {
                JSONObject o = new JSONObject(j);
                // A message without "tip", or any parse error, fires no event.
                if (!o.has("tip")) return;
                double t = o.getDouble("tip");
                // Accepts 0 to MAX_TIP inclusive; NaN and infinities are rejected.
                if (Double.isNaN(t) || Double.isInfinite(t) || t < 0 || t > MAX_TIP) return;
                JSObject p = new JSObject();
                // Math.round on a double yields a long, e.g. 1234.5 becomes 1235 and 99.4 becomes
                // 99.
                p.put("tip", Math.round(t)); // egészre kerekítve
                notifyListeners("valasztas", p);
            } catch (Throwable ignored) {}
        }

        @JavascriptInterface
        public void megse() {
            JSObject p = new JSObject();
            p.put("megse", true);
            // Cancel shares the event name with a selection; listeners tell them apart by "megse"
            // true versus a "tip" key.
            notifyListeners("valasztas", p);
        }
    }
}
