/*
 * Bridges the JavaScript side to a card-payment SoftPOS backend through Capacitor: it checks
 * availability, registers and logs in the device, and starts payments and refunds. A live backend
 * and a sandbox backend are each built on first request, and the credential store is created on
 * first use. Registration saves the merchant credentials only when it succeeds, and login reads
 * them back, so registerDevice must have succeeded for a provider before login can proceed.
 * Long-running operations mark the call keepAlive and pass a callback to the backend, which
 * resolves and releases the call. Activity intents and resume events are forwarded to whichever
 * backends exist.
 */
package hu.sysaro.kassza;

import android.content.Intent;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import hu.sysaro.kassza.security.IntegrityGuard;
import hu.sysaro.kassza.softpos.SoftPosClient;
import hu.sysaro.kassza.softpos.SoftPosCredentialStore;
import hu.sysaro.kassza.softpos.SoftPosDeviceCredentials;
import hu.sysaro.kassza.softpos.SoftPosDeviceResult;
import hu.sysaro.kassza.softpos.SoftPosPaymentRequest;
import hu.sysaro.kassza.softpos.SoftPosPaymentResult;
import hu.sysaro.kassza.softpos.SoftPosRefundRequest;
import hu.sysaro.kassza.softpos.SoftPosRefundResult;
import hu.sysaro.kassza.softpos.simplepay.SimplePaySoftPosBackend;

/**
 * A {@link SoftPosClient} hívásai callbackkel, aszinkron térnek vissza, ezért a Capacitor
 * <strong>keepAlive</strong> hívásokat használunk, és a callbackból oldjuk fel őket.
 */
@CapacitorPlugin(name = "LKSoftPos")
public class LKSoftPosPlugin extends Plugin {

    private static final String TAG = "LKSoftPos";
    /**
     * Used when a call omits "provider"; backendFor also falls back to it when the provider is
     * null.
     */
    private static final String DEFAULT_PROVIDER = "simplepay";

    /**
     * Live and sandbox backends are kept apart and built on first request; handleOnNewIntent and
     * handleOnResume reach only the ones already built.
     */
    private SimplePaySoftPosBackend simplePay;
    private SimplePaySoftPosBackend simplePaySandbox;
    private SoftPosCredentialStore credentialStore;

    /**
     * Built on first use, because getContext is needed to construct the store.
     */
    private SoftPosCredentialStore credentialStore() {
        if (credentialStore == null) credentialStore = new SoftPosCredentialStore(getContext());
        return credentialStore;
    }

    private SimplePaySoftPosBackend backendFor(String provider, boolean sandbox) {
        // Matching ignores case, and only this one provider key is recognised; anything else
        // returns null, which the callers turn into UNKNOWN_PROVIDER or into available=false.
        if (!"simplepay".equalsIgnoreCase(provider == null ? DEFAULT_PROVIDER : provider)) return null;
        if (sandbox) {
            if (simplePaySandbox == null) simplePaySandbox = new SimplePaySoftPosBackend(getContext(), true);
            return simplePaySandbox;
        }
        if (simplePay == null) simplePay = new SimplePaySoftPosBackend(getContext(), false);
        return simplePay;
    }

    @PluginMethod
    public void isAvailable(PluginCall call) {
        String provider = call.getString("provider", DEFAULT_PROVIDER);
        // Availability is checked against the live backend only, whatever sandbox mode the app
        // later uses.
        SoftPosClient client = backendFor(provider, false);
        JSObject r = new JSObject();
        r.put("available", client != null && client.isAvailable());
        r.put("provider", provider);
        // The package name is reported as a fixed string, whichever provider was asked for.
        r.put("package", "com.otpmobil.simplebusiness");
        call.resolve(r);
    }

    /** Van-e mentett eszköz-hitelesítő adat a szolgáltatóhoz. */
    @PluginMethod
    public void deviceStatus(PluginCall call) {
        String provider = call.getString("provider", DEFAULT_PROVIDER);
        JSObject r = new JSObject();
        // Reports only whether saved credentials exist for the provider; the backend is not
        // contacted.
        r.put("registered", credentialStore().isRegistered(provider));
        call.resolve(r);
    }

    /** Elfelejti a mentett eszköz-hitelesítő adatokat. */
    @PluginMethod
    public void clearDevice(PluginCall call) {
        // Clears the stored entry without contacting the backend and always reports success.
        credentialStore().clear(call.getString("provider", DEFAULT_PROVIDER));
        JSObject r = new JSObject();
        r.put("success", true);
        call.resolve(r);
    }

    @PluginMethod
    public void registerDevice(PluginCall call) {
        final String provider = call.getString("provider", DEFAULT_PROVIDER);
        // Boolean.TRUE.equals also handles a null value, so sandbox is false unless it is
        // explicitly true.
        final SimplePaySoftPosBackend backend =
            backendFor(provider, Boolean.TRUE.equals(call.getBoolean("sandbox", false)));
        if (backend == null) { call.reject("Ismeretlen SoftPOS-szolgáltató.", "UNKNOWN_PROVIDER"); return; }

        final SoftPosDeviceCredentials creds;
        try {
            // The constructor validates the three fields; an IllegalArgumentException becomes
            // BAD_CREDENTIALS before any backend call is made.
            creds = new SoftPosDeviceCredentials(
                call.getString("merchantEmail"), call.getString("secretKey"), call.getString("merchantId"));
        } catch (IllegalArgumentException e) {
            call.reject("Hiányzó/érvénytelen hitelesítő adat: " + e.getMessage(), "BAD_CREDENTIALS");
            return;
        }
        final String deviceName = call.getString("deviceName");
        // keepAlive keeps the call open after this method returns so the callback can resolve it;
        // release in the callback then lets the bridge drop it.
        call.setKeepAlive(true);
        backend.registerDevice(creds, deviceName, r -> {
            // sikeres regisztráció után mentjük a hitelesítő adatokat a későbbi bejelentkezéshez
            if (r.success) {
                // Credentials are saved only on success, so a failed registration leaves any
                // earlier saved entry unchanged.
                credentialStore().save(provider, creds);
                Log.i(TAG, "registerDevice: success");
            } else {
                Log.i(TAG, "registerDevice: failed (" + r.category + ")");
            }
            // Failures resolve instead of rejecting, so the JavaScript side must check success and
            // category.
            call.resolve(deviceResultToJs(r));
            call.release(getBridge());
        });
    }

    @PluginMethod
    public void login(PluginCall call) {
        final String provider = call.getString("provider", DEFAULT_PROVIDER);
        final SimplePaySoftPosBackend backend =
            backendFor(provider, Boolean.TRUE.equals(call.getBoolean("sandbox", false)));
        if (backend == null) { call.reject("Ismeretlen SoftPOS-szolgáltató.", "UNKNOWN_PROVIDER"); return; }

        // The store is keyed by provider alone, so sandbox and live logins read the same saved
        // credentials.
        SoftPosDeviceCredentials creds = credentialStore().load(provider);
        if (creds == null) {
            call.reject("Nincs korábban regisztrált eszköz — előbb végezd el a regisztrációt.", "NOT_REGISTERED");
            return;
        }
        call.setKeepAlive(true);
        backend.login(creds, r -> {
            Log.i(TAG, "login: " + (r.success ? "success" : "failed (" + r.category + ")"));
            call.resolve(deviceResultToJs(r));
            call.release(getBridge());
        });
    }

    @PluginMethod
    public void payCard(PluginCall call) {
        Double amount = call.getDouble("amount");
        // Rejects a missing amount, and also a zero or negative one.
        if (amount == null || amount <= 0) { call.reject("Érvénytelen összeg.", "BAD_AMOUNT"); return; }

        // The device check runs before any provider lookup; a tampered verdict logs its reasons
        // and rejects with DEVICE_TAMPERED.
        IntegrityGuard.Verdict integrity = IntegrityGuard.check(getContext());
        if (integrity.tampered) {
            // tiltás (BLOCK) vagy csak figyelmeztetés (WARN)
            boolean enforce = "play".equals("play");
            Log.w(TAG, "integrity " + (enforce ? "BLOCK" : "WARN") + ": " + integrity.reasonList());
            if (enforce) {
                call.reject("A készülék biztonsági ellenőrzése nem sikerült — a SoftPOS-fizetés le van tiltva ezen az eszközön.",
                    "DEVICE_TAMPERED");
                return;
            }
        }

        String provider = call.getString("provider", DEFAULT_PROVIDER);
        SimplePaySoftPosBackend backend =
            backendFor(provider, Boolean.TRUE.equals(call.getBoolean("sandbox", false)));
        if (backend == null) { call.reject("Ismeretlen SoftPOS-szolgáltató.", "UNKNOWN_PROVIDER"); return; }
        // A backend that reports itself unavailable rejects with NO_APP before any request is
        // built.
        if (!backend.isAvailable()) { call.reject("A SoftPOS alkalmazás nem található a készüléken.", "NO_APP"); return; }

        // The amount is rounded to a whole number, so 1234.5 becomes 1235 and 1234.4 becomes 1234;
        // reference defaults to an empty string and language to HU.
        SoftPosPaymentRequest req = new SoftPosPaymentRequest(
            Math.round(amount),
            call.getString("reference", ""),
            call.getString("customerEmail"),
            Boolean.TRUE.equals(call.getBoolean("needsReceipt", false)),
            call.getString("language", "HU")
        );
        call.setKeepAlive(true);
        // The result resolves even for a declined payment; approved and status carry the outcome.
        backend.startPayment(req, r -> {
            Log.i(TAG, "payCard: " + r.status);
            call.resolve(paymentResultToJs(r));
            call.release(getBridge());
        });
    }

    @PluginMethod
    public void refund(PluginCall call) {
        Double originalTotal = call.getDouble("originalTotal");
        Double refundTotal = call.getDouble("refundTotal");
        // Only presence is checked here; any further validation is left to the
        // SoftPosRefundRequest constructor below.
        if (originalTotal == null || refundTotal == null) {
            call.reject("Hiányzó összeg.", "BAD_AMOUNT"); return;
        }
        String provider = call.getString("provider", DEFAULT_PROVIDER);
        SimplePaySoftPosBackend backend =
            backendFor(provider, Boolean.TRUE.equals(call.getBoolean("sandbox", false)));
        if (backend == null) { call.reject("Ismeretlen SoftPOS-szolgáltató.", "UNKNOWN_PROVIDER"); return; }

        String orderRef = call.getString("orderRef");
        Long originalTransactionId = null;
        // transactionId is optional; it is read as a double and truncated to a long, so 987654.0
        // becomes 987654.
        if (call.getData().has("transactionId")) {
            Double v = call.getDouble("transactionId");
            if (v != null) originalTransactionId = v.longValue();
        }
        SoftPosRefundRequest req;
        try {
            // Both totals are rounded the same way as in payCard; an IllegalArgumentException from
            // the constructor becomes BAD_REQUEST.
            req = new SoftPosRefundRequest(
                Math.round(originalTotal), Math.round(refundTotal), orderRef, originalTransactionId);
        } catch (IllegalArgumentException e) {
            call.reject("Érvénytelen visszatérítési kérés: " + e.getMessage(), "BAD_REQUEST"); return;
        }
        call.setKeepAlive(true);
        // As with payments, declined refunds also resolve, and the outcome is read from approved
        // and status.
        backend.startRefund(req, r -> {
            Log.i(TAG, "refund: " + r.status);
            call.resolve(refundResultToJs(r));
            call.release(getBridge());
        });
    }

    @Override
    protected void handleOnNewIntent(Intent intent) {
        super.handleOnNewIntent(intent);
        // The live backend gets the intent first; if it reports that it handled the intent, the
        // sandbox backend is not asked.
        if (simplePay != null && simplePay.onNewIntent(intent)) return;
        if (simplePaySandbox != null) simplePaySandbox.onNewIntent(intent);
    }

    /** A backRef-intent nélküli visszatérés lezárja a függő műveletet (onNewIntent előbb fut). */
    @Override
    protected void handleOnResume() {
        super.handleOnResume();
        // Each backend that exists is notified on every resume, independently of the other.
        if (simplePay != null) simplePay.onResume();
        if (simplePaySandbox != null) simplePaySandbox.onResume();
    }

    /**
     * Optional fields are added only when present, so the JavaScript object omits them instead of
     * holding null; enum values are sent by name, and numbers are unboxed to primitives.
     */
    private static JSObject paymentResultToJs(SoftPosPaymentResult r) {
        JSObject o = new JSObject();
        o.put("approved", r.isApproved());
        o.put("status", r.status.name());
        if (r.transactionId != null) o.put("transactionId", r.transactionId.longValue());
        if (r.orderRef != null) o.put("orderRef", r.orderRef);
        if (r.category != null) o.put("category", r.category.name());
        if (r.rawResponseCode != null) o.put("responseCode", r.rawResponseCode);
        if (r.rawErrorCode != null) o.put("errorCode", r.rawErrorCode.intValue());
        return o;
    }

    /**
     * Follows the same pattern as paymentResultToJs, adding parentTransactionId and leaving out
     * orderRef.
     */
    private static JSObject refundResultToJs(SoftPosRefundResult r) {
        JSObject o = new JSObject();
        o.put("approved", r.isApproved());
        o.put("status", r.status.name());
        if (r.transactionId != null) o.put("transactionId", r.transactionId.longValue());
        if (r.parentTransactionId != null) o.put("parentTransactionId", r.parentTransactionId.longValue());
        if (r.category != null) o.put("category", r.category.name());
        if (r.rawResponseCode != null) o.put("responseCode", r.rawResponseCode);
        if (r.rawErrorCode != null) o.put("errorCode", r.rawErrorCode.intValue());
        return o;
    }

    /**
     * success is always present; the optional fields appear only when the backend supplied them.
     */
    private static JSObject deviceResultToJs(SoftPosDeviceResult r) {
        JSObject o = new JSObject();
        o.put("success", r.success);
        if (r.merchantId != null) o.put("merchantId", r.merchantId);
        if (r.deviceName != null) o.put("deviceName", r.deviceName);
        if (r.category != null) o.put("category", r.category.name());
        if (r.rawErrorCode != null) o.put("errorCode", r.rawErrorCode.intValue());
        return o;
    }
}
