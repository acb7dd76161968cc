/*
 * Registers the app's Capacitor plugins before the bridge starts. It then checks the system
 * WebView package and, if its version name is missing or does not start with digits and a dot,
 * switches the bridge WebView to a software layer.
 */
package hu.sysaro.kassza;

import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.Logger;

public class MainActivity extends BridgeActivity {
    @Override public void onCreate(Bundle s) {
        // Registration must precede super.onCreate, which builds the bridge.
        registerPlugin(LKPrinterPlugin.class);
        registerPlugin(LKBuiltinPrinterPlugin.class);
        registerPlugin(LKSoftPosPlugin.class);
        registerPlugin(LKVevoKijelzoPlugin.class);
        registerPlugin(EcrJotaPlugin.class);
        registerPlugin(Sam4sPlugin.class);
        registerPlugin(AppUpdatePlugin.class);
        super.onCreate(s);
        // Ha a rendszer-WebView verziója hiányzik vagy nem számmal kezdődik,
        // szoftveres renderelést kényszerítünk ki.
        try {
            PackageInfo wv = WebView.getCurrentWebViewPackage();
            // A versionName of "120.0.1" passes; null or "dev" counts as bad.
            boolean bad = wv == null || wv.versionName == null || !wv.versionName.matches("^\\d+\\..*");
            if (bad && getBridge() != null && getBridge().getWebView() != null) {
                getBridge().getWebView().setLayerType(android.view.View.LAYER_TYPE_SOFTWARE, null);
                Logger.warn("Broken/old system WebView -> forcing software rendering layer");
            }
        } catch (Throwable t) { Logger.warn("WebView layer check failed: " + t); }
    }
}
