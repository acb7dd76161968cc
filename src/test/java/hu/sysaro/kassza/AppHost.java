package hu.sysaro.kassza;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Presentation;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.hardware.display.DisplayManager;
import android.os.Looper;
import android.view.Display;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import stubs.JotaStandIn;
import stubs.Sam4sStandIn;
import stubs.SoftPosAppStandIn;

/**
 * The app on Robolectric with its hosts: the WebView package, the Jota and SAM4S register
 * stand-ins, the SoftPOS app stand-in, a bonded Bluetooth printer and a presentation display.
 * Calls go into the bridge as the web app's JavaScript posts them.
 */
public final class AppHost implements AutoCloseable {
    public static final int JOTA_PORT = 1001;
    public static final String PRINTER = "66:55:44:33:22:11";
    public static final String SAM4S_DEVICE = "/dev/ttySAM4S";
    /**
     * Prefix of the script the bridge evaluates to answer a call; step cuts it and the closing
     * parenthesis off to get the JSON.
     */
    private static final String FROM_NATIVE = "window.Capacitor.fromNative(";

    public final Application app = RuntimeEnvironment.getApplication();
    public final JotaStandIn jota = new JotaStandIn(JOTA_PORT);
    public final SoftPosAppStandIn softPos = new SoftPosAppStandIn();
    public final Sam4sStandIn sam4s;
    public final BluetoothSocket printerSocket;
    /**
     * Bytes the printer received, appended by the copy thread; readers lock on it as that thread
     * does.
     */
    public final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    public final int displayId;
    public final ActivityController<MainActivity> controller;
    public final WebView webView;
    private final Process socat;
    private final MessageHandler bridge;
    /**
     * Holds one queue per callbackId, since a kept-alive listener call can be answered many times;
     * await takes one answer, events drains them all.
     */
    private final Map<String, Deque<JSONObject>> answers = new HashMap<>();
    private String lastScript;
    /**
     * Starts at 0 and is pre-incremented, so the first callbackId is "1".
     */
    private int nextCallbackId;

    public AppHost() throws Exception { this("120.0.6099.0"); }

    public AppHost(String webViewVersion) throws Exception {
        PackageInfo wv = new PackageInfo();
        wv.packageName = "com.google.android.webview";
        wv.versionName = webViewVersion;
        // Set before the activity is built, so whatever the app reads of the WebView package
        // during setup already sees this version; the no-argument constructor passes 120.0.6099.0.
        ShadowWebView.setCurrentWebViewPackage(wv);

        ComponentName softPosActivity = new ComponentName(SoftPosAppStandIn.PKG, SoftPosAppStandIn.PKG + ".ExternalActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(softPosActivity);
        for (String scheme : new String[] {"simplebusiness", "simplebusiness-sandbox"}) {
            IntentFilter f = new IntentFilter(Intent.ACTION_VIEW);
            f.addCategory(Intent.CATEGORY_DEFAULT);
            f.addDataScheme(scheme);
            f.addDataAuthority("externaltransaction", null);
            f.addDataAuthority("device", null);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(softPosActivity, f);
        }

        // Adds an 800x480dp external display flagged for presentations and named HDMI, where the
        // app can put the customer page.
        displayId = ShadowDisplayManager.addDisplay("w800dp-h480dp-mdpi", Display.TYPE_EXTERNAL);
        Display d = app.getSystemService(DisplayManager.class).getDisplay(displayId);
        shadowOf(d).setFlags(Display.FLAG_PRESENTATION);
        shadowOf(d).setName("HDMI");

        BluetoothAdapter ad = BluetoothAdapter.getDefaultAdapter();
        shadowOf(ad).setEnabled(true);
        BluetoothDevice printer = pair(PRINTER, "PT-210 Printer", BluetoothClass.Device.Major.IMAGING);
        // Granted up front; LKPrinterTest denies it again to make the app ask.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // The tests rely on the app being handed this same socket: a connect exception set on it
        // makes the app's connect fail.
        printerSocket = printer.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        InputStream sink = shadowOf(printerSocket).getOutputStreamSink();
        // Copies until the sink reports end of stream; any exception just ends the thread.
        daemon(() -> {
            byte[] buf = new byte[512];
            try {
                for (int n; (n = sink.read(buf)) >= 0; ) synchronized (printed) { printed.write(buf, 0, n); }
            } catch (Exception ignored) {}
        });

        // A leftover link from an earlier run is removed, so the wait below sees only the new one.
        new File(SAM4S_DEVICE).delete();
        socat = new ProcessBuilder("socat", "PTY,link=" + SAM4S_DEVICE + ",raw,echo=0", "STDIO")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        sam4s = new Sam4sStandIn(socat.getInputStream(), socat.getOutputStream());
        daemon(sam4s);
        // Waits at most 100 × 20 ms, about 2 s, for socat to create the link, and goes on even if
        // it never appears.
        for (int i = 0; i < 100 && !new File(SAM4S_DEVICE).exists(); i++) Thread.sleep(20);

        // setup runs create, start and resume, so the bridge and its WebView exist afterwards.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        webView = controller.get().getBridge().getWebView();
        // The bridge's JavaScript interface; post calls its postMessage directly, as the page's
        // script would.
        bridge = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
    }

    /** A bonded device of the adapter, beside those bonded already. */
    public BluetoothDevice pair(String address, String name, int deviceClass) {
        BluetoothAdapter ad = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice dev = ad.getRemoteDevice(address);
        shadowOf(dev).setName(name);
        shadowOf(dev).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
        // BluetoothClass is built through its int constructor by reflection, taking a major class
        // such as IMAGING.
        shadowOf(dev).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
                ClassParameter.from(int.class, deviceClass)));
        List<BluetoothDevice> bonded = new ArrayList<>(ad.getBondedDevices());
        bonded.add(dev);
        // A LinkedHashSet keeps the earlier devices first and this one last; LKPrinterTest reads
        // listPaired in that order.
        shadowOf(ad).setBondedDevices(new LinkedHashSet<>(bonded));
        return dev;
    }

    /** Posts "PluginId.method" with its options as the web app does; the answer's callbackId. */
    public String post(String pluginMethod, String options) throws Exception {
        String id = String.valueOf(++nextCallbackId);
        // The name is cut at the first dot, e.g. "LKPrinter.listPaired" gives pluginId LKPrinter
        // and methodName listPaired; a name without a dot makes substring throw.
        int dot = pluginMethod.indexOf('.');
        // options must be the text of a JSON object, or the JSONObject constructor throws before
        // anything is posted.
        bridge.postMessage(new JSONObject().put("type", "message").put("callbackId", id)
                .put("pluginId", pluginMethod.substring(0, dot))
                .put("methodName", pluginMethod.substring(dot + 1))
                .put("options", new JSONObject(options)).toString());
        return id;
    }

    /** The fromNative answer ({success, data | error, ...}) to one call. */
    public JSONObject call(String pluginMethod, String options) throws Exception {
        // Waits up to 30 s for the first answer to this call.
        return await(post(pluginMethod, options), 30_000);
    }

    /** The data of a call that must succeed. */
    public JSONObject data(String pluginMethod, String options) throws Exception {
        JSONObject a = call(pluginMethod, options);
        if (!a.getBoolean("success")) throw new AssertionError(pluginMethod + " failed: " + a);
        // A success without data gives an empty object rather than an exception.
        return a.has("data") ? a.getJSONObject("data") : new JSONObject();
    }

    /** The error ({message, code}) of a call that must be rejected. */
    public JSONObject error(String pluginMethod, String options) throws Exception {
        JSONObject a = call(pluginMethod, options);
        if (a.getBoolean("success")) throw new AssertionError(pluginMethod + " succeeded: " + a);
        return a.getJSONObject("error");
    }

    /**
     * Polls the call's queue and runs one step between polls, so the app's work only advances
     * while a test waits; on timeout it throws an AssertionError naming the callbackId.
     */
    public JSONObject await(String callbackId, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            Deque<JSONObject> q = answers.get(callbackId);
            if (q != null && !q.isEmpty()) return q.poll();
            step();
        }
        throw new AssertionError("no answer to call " + callbackId + " in " + ms + " ms");
    }

    /** The answers that a kept-alive call (a listener) got within ms. */
    public List<JSONObject> events(String callbackId, long ms) throws Exception {
        // Unlike await, always spends the whole ms stepping, then takes and removes every answer
        // queued for the id, so each event is returned once.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) step();
        List<JSONObject> out = new ArrayList<>(answers.getOrDefault(callbackId, new ArrayDeque<>()));
        answers.remove(callbackId);
        return out;
    }

    /** One task of the main looper, or a short wait; hands what the app starts to the SoftPOS app. */
    private void step() throws Exception {
        Intent started = shadowOf(app).getNextStartedActivity();
        if (started != null && SoftPosAppStandIn.PKG.equals(started.getPackage())) {
            // With a null answer the app gets nothing back, as if the SoftPOS app never returned.
            Intent answer = softPos.answer(started);
            // Android pauses the app while the SoftPOS app runs and hands the answer on before resuming it.
            if (answer != null) controller.pause().newIntent(answer).resume();
        }
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Sleeping when the looper is idle keeps the wait loops from spinning while other threads
        // catch up.
        if (main.isIdle()) Thread.sleep(5);
        else main.runOneTask();
        // Each answer is a script of its own, so a new one is a new String even where the text repeats.
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        if (js != null && js != lastScript && js.startsWith(FROM_NATIVE)) {
            // For "window.Capacitor.fromNative({...})" the prefix and the final ")" are cut,
            // leaving the JSON object, whose callbackId picks the queue.
            JSONObject a = new JSONObject(js.substring(FROM_NATIVE.length(), js.length() - 1));
            answers.computeIfAbsent(a.getString("callbackId"), k -> new ArrayDeque<>()).add(a);
        }
        lastScript = js;
    }

    /** The customer display's page, in the presentation that the app shows. */
    public WebView page() {
        // The most recent dialog is taken to be the app's Presentation; the cast throws otherwise.
        Presentation p = (Presentation) ShadowDialog.getLatestDialog();
        // The page is the first child of the presentation's content view.
        return (WebView) ((ViewGroup) p.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The page has loaded, as the WebView reports it. */
    public void finishPageLoad() {
        WebView w = page();
        // Robolectric loads no page, so the app's own client is told that the last loaded URL
        // finished, as a real load would end.
        shadowOf(w).getWebViewClient().onPageFinished(w, shadowOf(w).getLastLoadedUrl());
    }

    /** What the page's buttons call: LKVevo.valasztas(json) or LKVevo.megse(). */
    public void customerTaps(String method, String json) throws Exception {
        Object lkVevo = shadowOf(page()).getJavascriptInterface("LKVevo");
        // megse takes no argument; any other name is looked up with one String parameter, so an
        // unknown name throws NoSuchMethodException.
        Method m = "megse".equals(method) ? lkVevo.getClass().getMethod("megse")
                : lkVevo.getClass().getMethod(method, String.class);
        // The interface object's class need not be public, so access is forced before invoking.
        m.setAccessible(true);
        m.invoke(lkVevo, m.getParameterCount() == 0 ? new Object[0] : new Object[] {json});
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r);
        // Daemon threads don't keep the JVM alive after the tests end.
        t.setDaemon(true);
        t.start();
    }

    @Override public void close() throws Exception {
        jota.close();
        socat.destroy();
        // Waits until socat has exited before returning.
        socat.waitFor();
    }
}
