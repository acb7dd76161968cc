/*
 * Connects the SoftPosClient operations to an external payment app by deeplink: each operation
 * builds a JSON payload, Base64-encodes it into the details query parameter of an ACTION_VIEW
 * intent aimed at PKG, and stores a PendingDispatch that will convert the reply. The reply arrives
 * as an intent to backRef, which the host activity must hand to onNewIntent; onResume closes the
 * operation with no result if the user came back without that intent. Only one operation can be in
 * flight at a time, tracked by the shared pending field, and the to*Result methods turn the
 * decoded JSON into the caller's result type.
 */
package hu.sysaro.kassza.softpos.simplepay;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import hu.sysaro.kassza.softpos.SoftPosClient;
import hu.sysaro.kassza.softpos.SoftPosDeviceCredentials;
import hu.sysaro.kassza.softpos.SoftPosDeviceResult;
import hu.sysaro.kassza.softpos.SoftPosErrorCategory;
import hu.sysaro.kassza.softpos.SoftPosPaymentRequest;
import hu.sysaro.kassza.softpos.SoftPosPaymentResult;
import hu.sysaro.kassza.softpos.SoftPosRefundRequest;
import hu.sysaro.kassza.softpos.SoftPosRefundResult;
import hu.sysaro.kassza.softpos.SoftPosStatus;

import java.text.Normalizer;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * OTP/SimplePay backend — deeplink kommunikáció a SimplePay SoftPOS appal.
 * A kérés Base64-JSON-ként megy ki, a válasz a backRef-URI {@code result}
 * paraméterében érkezik vissza.
 */
public final class SimplePaySoftPosBackend implements SoftPosClient {

    private static final String TAG = "LKSoftPosSP";

    /** A callback-URI scheme/hostja. */
    public static final String CALLBACK_SCHEME = "hu.lkassza.play";
    /**
     * Must match the host checked in onNewIntent, together with CALLBACK_SCHEME and backRefPath.
     */
    public static final String CALLBACK_HOST = "softpos";
    /** A callback-URI útvonala (sandboxon "-sandbox" utótaggal). */
    public static final String CALLBACK_PATH = "/simplepay";

    /** Explicit csomagnév — éles és sandbox módban ugyanaz. */
    public static final String PKG = "com.otpmobil.simplebusiness";

    /**
     * The sandbox flag picks the scheme variant; transaction actions and device actions go to
     * separate endpoints.
     */
    private static final String URI_TX_PROD = "simplebusiness://externaltransaction";
    private static final String URI_DEVICE_PROD = "simplebusiness://device";
    private static final String URI_TX_SANDBOX = "simplebusiness-sandbox://externaltransaction";
    private static final String URI_DEVICE_SANDBOX = "simplebusiness-sandbox://device";

    /**
     * Holds the application context, so no Activity is retained; a non-activity context is also
     * why start() adds FLAG_ACTIVITY_NEW_TASK.
     */
    private final Context ctx;
    private final boolean sandbox;
    private final String backRef;      // "hu.lkassza.play://softpos<backRefPath>"
    private final String backRefPath;  // "/simplepay" vagy sandbox-os
    /** Egyszerre egy művelet lehet folyamatban. */
    private PendingDispatch pending;

    public SimplePaySoftPosBackend(Context ctx, boolean sandbox) {
        this.ctx = ctx.getApplicationContext();
        this.sandbox = sandbox;
        this.backRefPath = CALLBACK_PATH + (sandbox ? "-sandbox" : "");
        this.backRef = CALLBACK_SCHEME + "://" + CALLBACK_HOST + backRefPath;
    }

    /**
     * Checks only that the package is installed, because getPackageInfo throws when it is absent;
     * whether it actually handles the deeplink is checked separately in start().
     */
    @Override public boolean isAvailable() {
        try {
            ctx.getPackageManager().getPackageInfo(PKG, 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Sends the credentials to the device endpoint with action "set_device_name"; the callback
     * gets either an immediate failure or, later, the converted reply.
     */
    @Override public void registerDevice(SoftPosDeviceCredentials credentials, String deviceName,
                                         DeviceCallback callback) {
        JSONObject payload = new JSONObject();
        try {
            payload.put("merchantEmail", credentials.merchantEmail);
            payload.put("secretKey", credentials.secretKey);
            payload.put("merchantId", credentials.merchantId);
            // A null or blank device name is left out of the payload rather than sent empty.
            if (deviceName != null && !deviceName.trim().isEmpty()) {
                payload.put("deviceName", deviceName.trim());
            }
            payload.put("backRef", backRef);
        } catch (Exception e) {
            // Any exception while building the payload, including a null credentials object, is
            // reported synchronously as INVALID_REQUEST and nothing is launched.
            callback.onResult(SoftPosDeviceResult.failed(
                    SoftPosErrorCategory.INVALID_REQUEST, null));
            return;
        }
        try {
            startDevice("set_device_name", payload, raw ->
                    callback.onResult(toDeviceResult(raw)));
        } catch (LaunchException e) {
            // alreadyInProgress tells a busy backend apart from a missing or unresolvable app.
            callback.onResult(SoftPosDeviceResult.failed(e.alreadyInProgress
                    ? SoftPosErrorCategory.ALREADY_IN_PROGRESS
                    : SoftPosErrorCategory.APP_NOT_AVAILABLE, null));
        }
    }

    /**
     * Same flow as registerDevice, with action "login" and no deviceName field.
     */
    @Override public void login(SoftPosDeviceCredentials credentials, DeviceCallback callback) {
        JSONObject payload = new JSONObject();
        try {
            payload.put("merchantEmail", credentials.merchantEmail);
            payload.put("secretKey", credentials.secretKey);
            payload.put("merchantId", credentials.merchantId);
            payload.put("backRef", backRef);
        } catch (Exception e) {
            callback.onResult(SoftPosDeviceResult.failed(
                    SoftPosErrorCategory.INVALID_REQUEST, null));
            return;
        }
        try {
            startDevice("login", payload, raw ->
                    callback.onResult(toDeviceResult(raw)));
        } catch (LaunchException e) {
            callback.onResult(SoftPosDeviceResult.failed(e.alreadyInProgress
                    ? SoftPosErrorCategory.ALREADY_IN_PROGRESS
                    : SoftPosErrorCategory.APP_NOT_AVAILABLE, null));
        }
    }

    @Override public void startPayment(SoftPosPaymentRequest request, PaymentCallback callback) {
        // Sanitized once and captured by the lambda, so the result can fall back to exactly the
        // value that was sent.
        final String orderRef = sanitizeOrderRef(request.reference);
        JSONObject payload = new JSONObject();
        try {
            // The amount is sent as a JSON number in double form, and currency is always HUF.
            payload.put("total", (double) request.amount);
            payload.put("orderRef", orderRef);
            if (request.customerEmail != null && !request.customerEmail.trim().isEmpty()) {
                payload.put("customerEmail", request.customerEmail.trim());
            }
            payload.put("language", request.language);
            payload.put("currency", "HUF");
            payload.put("needsReceipt", request.needsReceipt);
            payload.put("payMethod", "SOFTPOS");
            payload.put("backRef", backRef);
        } catch (Exception e) {
            callback.onResult(SoftPosPaymentResult.failed(
                    SoftPosErrorCategory.INVALID_REQUEST, null));
            return;
        }
        try {
            // Payments go to the transaction endpoint with action "pay"; the reply is later
            // converted with the sent orderRef.
            startTransaction("pay", payload, raw ->
                    callback.onResult(toPaymentResult(raw, orderRef)));
        } catch (LaunchException e) {
            callback.onResult(SoftPosPaymentResult.failed(e.alreadyInProgress
                    ? SoftPosErrorCategory.ALREADY_IN_PROGRESS
                    : SoftPosErrorCategory.APP_NOT_AVAILABLE, null));
        }
    }

    @Override public void startRefund(SoftPosRefundRequest request, RefundCallback callback) {
        JSONObject payload = new JSONObject();
        try {
            payload.put("originalTotal", (double) request.originalTotal);
            payload.put("refundTotal", (double) request.refundTotal);
            // The id is included only when given; the orderRef is included only when non-blank and
            // passes through the same sanitizing as a payment's.
            if (request.transactionId != null) {
                payload.put("transactionId", request.transactionId.longValue());
            }
            if (request.orderRef != null && !request.orderRef.trim().isEmpty()) {
                payload.put("orderRef", sanitizeOrderRef(request.orderRef));
            }
            payload.put("currency", "HUF");
            payload.put("backRef", backRef);
        } catch (Exception e) {
            callback.onResult(SoftPosRefundResult.failed(
                    SoftPosErrorCategory.INVALID_REQUEST, null));
            return;
        }
        try {
            startTransaction("refund", payload, raw ->
                    callback.onResult(toRefundResult(raw)));
        } catch (LaunchException e) {
            callback.onResult(SoftPosRefundResult.failed(e.alreadyInProgress
                    ? SoftPosErrorCategory.ALREADY_IN_PROGRESS
                    : SoftPosErrorCategory.APP_NOT_AVAILABLE, null));
        }
    }

    /**
     * Returns true when the URI belongs to this instance (scheme, host and path match), even with
     * no pending operation, so the caller knows the intent was consumed; any other intent returns
     * false.
     */
    public boolean onNewIntent(Intent intent) {
        if (intent == null) return false;
        Uri u = intent.getData();
        if (u == null) return false;
        if (!CALLBACK_SCHEME.equals(u.getScheme())
                || !CALLBACK_HOST.equals(u.getHost())) return false;
        // idegen útvonal (pl. a másik mód backRef-je): nem a miénk
        if (!backRefPath.equals(u.getPath())) return false;
        // Pending is cleared before dispatching, so a duplicate callback intent is not dispatched
        // twice and the callback may start a new operation.
        PendingDispatch p = pending;
        pending = null;
        Log.i(TAG, "backref intent (pending=" + (p != null) + ")");
        if (p == null) return true; // nincs függő művelet
        RawResult r = new RawResult();
        try {
            // getQueryParameter has already undone URL escaping; a missing or empty value means
            // noResult, and a Base64 or JSON failure sets parseError with json left null.
            String b64 = u.getQueryParameter("result");
            if (b64 == null || b64.isEmpty()) {
                r.noResult = true;
            } else {
                byte[] d = Base64.decode(b64, Base64.DEFAULT);
                r.rawJson = new String(d, "UTF-8");
                r.json = new JSONObject(r.rawJson);
            }
        } catch (Exception e) {
            r.parseError = e.getMessage();
        }
        Log.i(TAG, "result -> callback ("
                + (r.parseError != null ? "parseError" : (r.noResult ? "noResult" : "ok")) + ")");
        p.dispatch(r);
        return true;
    }

    /**
     * Visszatérés az appba a backRef-intent nélkül (pl. a felhasználó kilépett a SimplePay
     * appból): a függő művelet eredmény nélkül zárul, mint a result nélküli backRef.
     */
    public void onResume() {
        // Android calls onNewIntent before onResume, so a delivered result has already cleared
        // pending and this does nothing; otherwise the operation ends like a backRef without
        // result.
        PendingDispatch p = pending;
        pending = null;
        if (p == null) return;
        RawResult r = new RawResult();
        r.noResult = true;
        p.dispatch(r);
    }

    // ----- deeplink-indítás -----

    private void startTransaction(String action, JSONObject payload,
                                  PendingDispatch cb) throws LaunchException {
        String uri = sandbox ? URI_TX_SANDBOX : URI_TX_PROD;
        start(uri, action, payload, cb);
    }

    private void startDevice(String action, JSONObject payload,
                             PendingDispatch cb) throws LaunchException {
        String uri = sandbox ? URI_DEVICE_SANDBOX : URI_DEVICE_PROD;
        start(uri, action, payload, cb);
    }

    private void start(String baseUri, String action, JSONObject payload,
                       PendingDispatch cb) throws LaunchException {
        // Refuses a second launch while one is pending, flagged so callers report
        // ALREADY_IN_PROGRESS.
        if (pending != null) {
            throw new LaunchException("Már folyamatban van egy SoftPOS-művelet — várd meg, "
                    + "amíg befejeződik.", true);
        }
        try {
            // Base64.DEFAULT output may contain line breaks and '+', '/', '=';
            // appendQueryParameter percent-encodes them into the URI.
            String b64 = Base64.encodeToString(
                    payload.toString().getBytes("UTF-8"), Base64.DEFAULT);
            Uri uri = Uri.parse(baseUri).buildUpon()
                    .appendQueryParameter("action", action)
                    .appendQueryParameter("details", b64)
                    .build();
            final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // setPackage limits resolution to PKG, so no other app can answer the deeplink.
            intent.setPackage(PKG);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // nincs fogadó activity: az app hiányzik vagy elavult
            List<ResolveInfo> rs = ctx.getPackageManager()
                    .queryIntentActivities(intent, 0);
            // Resolving before touching pending means a missing or outdated app fails without
            // leaving a stale pending operation.
            if (rs == null || rs.isEmpty()) {
                throw new LaunchException("A SimplePay alkalmazás nem található / "
                        + "nem naprakész.", false);
            }
            // Set before startActivity so a fast callback finds it; if startActivity throws, the
            // generic catch below resets it.
            pending = cb;
            ctx.startActivity(intent);
            Log.i(TAG, "started: " + action);
        } catch (LaunchException e) {
            throw e;
        } catch (Exception e) {
            pending = null;
            throw new LaunchException(e.getMessage(), false);
        }
    }

    // ----- válasz-feldolgozás -----

    private static SoftPosPaymentResult toPaymentResult(RawResult r, String sentOrderRef) {
        // A result-less return counts as a cancellation and keeps the orderRef that was sent.
        if (r.noResult) {
            return SoftPosPaymentResult.notFinished(SoftPosStatus.CANCELLED, null,
                    sentOrderRef, SoftPosErrorCategory.CANCELLED, null, null);
        }
        if (r.parseError != null || r.json == null) {
            return SoftPosPaymentResult.failed(SoftPosErrorCategory.UNKNOWN, null);
        }
        JSONObject j = r.json;
        // nem null errorCode → elutasítás; egyébként a transactionStatus dönt
        if (j.has("errorCode") && !j.isNull("errorCode")) {
            int code = j.optInt("errorCode");
            return SoftPosPaymentResult.failed(SimplePayErrorCodes.forErrorCode(code), code);
        }
        Long txId = j.has("transactionId") && !j.isNull("transactionId")
                ? j.optLong("transactionId") : null;
        // The reply's orderRef is preferred; the sanitized sent value is used only when the key is
        // absent.
        String orderRef = j.optString("orderRef", sentOrderRef);
        SoftPosStatus status = SoftPosStatus.fromSimplePay(j.optString("transactionStatus", null));
        String respCode = j.has("responseCode") && !j.isNull("responseCode")
                ? j.optString("responseCode") : null;
        // Only FINISHED is approved; every other status becomes notFinished with a category.
        if (status == SoftPosStatus.FINISHED) {
            return SoftPosPaymentResult.approved(txId, orderRef);
        }
        SoftPosErrorCategory cat;
        // Status is checked before responseCode: CANCELLED and TIMEOUT keep their own category
        // even when a responseCode is present, and only other statuses fall back to the
        // responseCode mapping, then to UNKNOWN.
        if (status == SoftPosStatus.CANCELLED) cat = SoftPosErrorCategory.CANCELLED;
        else if (status == SoftPosStatus.TIMEOUT) cat = SoftPosErrorCategory.TIMEOUT;
        else if (respCode != null) cat = SimplePayErrorCodes.forResponseCode(respCode);
        else cat = SoftPosErrorCategory.UNKNOWN;
        return SoftPosPaymentResult.notFinished(status, txId, orderRef, cat, respCode, null);
    }

    /**
     * Mirrors toPaymentResult but reports parentTransactionId instead of an orderRef, and a
     * result-less return carries no ids.
     */
    private static SoftPosRefundResult toRefundResult(RawResult r) {
        if (r.noResult) {
            return SoftPosRefundResult.notFinished(SoftPosStatus.CANCELLED, null, null,
                    SoftPosErrorCategory.CANCELLED, null, null);
        }
        if (r.parseError != null || r.json == null) {
            return SoftPosRefundResult.failed(SoftPosErrorCategory.UNKNOWN, null);
        }
        JSONObject j = r.json;
        if (j.has("errorCode") && !j.isNull("errorCode")) {
            int code = j.optInt("errorCode");
            return SoftPosRefundResult.failed(SimplePayErrorCodes.forErrorCode(code), code);
        }
        Long txId = j.has("transactionId") && !j.isNull("transactionId")
                ? j.optLong("transactionId") : null;
        Long parent = j.has("parentTransactionId") && !j.isNull("parentTransactionId")
                ? j.optLong("parentTransactionId") : null;
        SoftPosStatus status = SoftPosStatus.fromSimplePay(j.optString("transactionStatus", null));
        String respCode = j.has("responseCode") && !j.isNull("responseCode")
                ? j.optString("responseCode") : null;
        if (status == SoftPosStatus.FINISHED) {
            return SoftPosRefundResult.approved(txId, parent);
        }
        SoftPosErrorCategory cat;
        if (status == SoftPosStatus.CANCELLED) cat = SoftPosErrorCategory.CANCELLED;
        else if (status == SoftPosStatus.TIMEOUT) cat = SoftPosErrorCategory.TIMEOUT;
        else if (respCode != null) cat = SimplePayErrorCodes.forResponseCode(respCode);
        else cat = SoftPosErrorCategory.UNKNOWN;
        return SoftPosRefundResult.notFinished(status, txId, parent, cat, respCode, null);
    }

    /**
     * Unlike payments, a result-less return is a plain failure with CANCELLED; success echoes
     * merchantId and deviceName, each null when absent.
     */
    private static SoftPosDeviceResult toDeviceResult(RawResult r) {
        if (r.noResult) {
            return SoftPosDeviceResult.failed(SoftPosErrorCategory.CANCELLED, null);
        }
        if (r.parseError != null || r.json == null) {
            return SoftPosDeviceResult.failed(SoftPosErrorCategory.UNKNOWN, null);
        }
        JSONObject j = r.json;
        if (j.has("errorCode") && !j.isNull("errorCode")) {
            int code = j.optInt("errorCode");
            return SoftPosDeviceResult.failed(SimplePayErrorCodes.forErrorCode(code), code);
        }
        return SoftPosDeviceResult.ok(j.optString("merchantId", null),
                j.optString("deviceName", null));
    }

    // ----- belső típusok -----

    /** orderRef: max. 32 karakter, csak [A-Za-z0-9.-/()#]. */
    private static final Pattern ORDER_REF_ALLOWED =
            Pattern.compile("[^A-Za-z0-9.\\-/()#]");

    /**
     * Ékezetmentesíti és szűri az orderRef-et; ha semmi sem marad, időbélyeges
     * azonosítót ad. Legfeljebb 32 karakter.
     */
    static String sanitizeOrderRef(String raw) {
        // The pattern matches disallowed characters, which are then deleted. Example: " Számla
        // #12/ä " is trimmed, NFD splits á and ä into a letter plus a combining mark, the marks
        // are removed, and the space goes, giving "Szamla#12/a". Input that filters to empty
        // becomes "LK" plus the current milliseconds, and anything longer than 32 characters is
        // cut to its first 32.
        String s = raw == null ? "" : raw.trim();
        s = Normalizer.normalize(s, Normalizer.Form.NFD)
                .replaceAll("\\p{M}", ""); // ékezetmentesítés
        s = ORDER_REF_ALLOWED.matcher(s).replaceAll("");
        if (s.isEmpty()) {
            s = "LK" + System.currentTimeMillis();
        }
        return s.length() > 32 ? s.substring(0, 32) : s;
    }

    /**
     * Exactly one outcome is set: noResult, parseError, or json; rawJson keeps the decoded text
     * even when JSON parsing fails.
     */
    private static final class RawResult {
        boolean noResult;
        String parseError;
        JSONObject json;
        String rawJson;
    }

    /** A függő művelet visszahívása a backRef-intent feldolgozása után. */
    private interface PendingDispatch {
        /**
         * Invoked at most once per launch, from onNewIntent or onResume, after pending has been
         * cleared.
         */
        void dispatch(RawResult r);
    }

    static final class LaunchException extends Exception {
        /**
         * True only for the busy-backend case in start(); every launch failure from resolution or
         * startActivity uses false.
         */
        final boolean alreadyInProgress;
        LaunchException(String m, boolean alreadyInProgress) {
            super(m);
            this.alreadyInProgress = alreadyInProgress;
        }
    }
}
