// Stand-in for the SimplePay SoftPOS app (com.otpmobil.simplebusiness; not the real app): it takes
// the deep link that the app starts (simplebusiness[-sandbox]://device or ://externaltransaction,
// action + Base64 JSON details) and answers with the ACTION_VIEW deep link to the request's backRef,
// ?result=<Base64 JSON>, or without result when the operator backs out.
package stubs;

import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public final class SoftPosAppStandIn {
    public static final String PKG = "com.otpmobil.simplebusiness";

    /** Every request the app was started with. */
    public final List<Uri> requests = new ArrayList<>();
    /** The operator leaves the next request without an answer. */
    public boolean operatorBacksOut;
    /** Requests stay open: the operator has not finished them yet. */
    public boolean operatorAway;

    private JSONObject merchant;
    private String deviceName;
    private long cardCovers;
    private long nextTransactionId = 880001;
    /** transactionId -> {total, refunded}; orderRef -> transactionId. */
    private final Map<Long, long[]> payments = new HashMap<>();
    private final Map<String, Long> byOrderRef = new HashMap<>();

    /** A test presents a card that covers payments up to this amount. */
    public void presentCard(long covers) { cardCovers = covers; }

    /** The answer intent for a request the app was started with, or null while it stays open. */
    public Intent answer(Intent request) throws Exception {
        Uri in = request.getData();
        String action = in.getQueryParameter("action");
        JSONObject d = new JSONObject(new String(
                Base64.decode(in.getQueryParameter("details"), Base64.DEFAULT), StandardCharsets.UTF_8));
        requests.add(in);
        if (operatorAway) return null;
        Uri.Builder back = Uri.parse(d.getString("backRef")).buildUpon();
        if (operatorBacksOut) {
            operatorBacksOut = false;
        } else {
            JSONObject r = "device".equals(in.getHost()) ? device(action, d) : transaction(action, d);
            back.appendQueryParameter("result", Base64.encodeToString(
                    r.toString().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        }
        return new Intent(Intent.ACTION_VIEW, back.build());
    }

    private JSONObject device(String action, JSONObject d) throws Exception {
        if ("set_device_name".equals(action)) {
            merchant = d;
            deviceName = d.optString("deviceName", "SoftPOS");
        } else if (!"login".equals(action) || !sameMerchant(d)) {
            return error(6002);
        }
        return new JSONObject().put("merchantId", merchant.getString("merchantId")).put("deviceName", deviceName);
    }

    private JSONObject transaction(String action, JSONObject d) throws Exception {
        if (merchant == null) return error(6002);
        if ("pay".equals(action)) {
            long total = Math.round(d.getDouble("total"));
            if (total > cardCovers) return error(2013);
            long id = nextTransactionId++;
            payments.put(id, new long[] {total, 0});
            byOrderRef.put(d.getString("orderRef"), id);
            return new JSONObject().put("transactionId", id).put("orderRef", d.getString("orderRef"))
                    .put("total", total).put("transactionStatus", "FINISHED");
        }
        if (!"refund".equals(action)) return error(5011);
        Long parent = d.has("transactionId") ? (Long) d.getLong("transactionId") : byOrderRef.get(d.optString("orderRef"));
        long[] p = parent == null ? null : payments.get(parent);
        if (p == null) return error(5011);
        long amount = Math.round(d.getDouble("refundTotal"));
        if (amount > p[0] - p[1]) return error(5110);
        p[1] += amount;
        return new JSONObject().put("transactionId", nextTransactionId++).put("parentTransactionId", parent)
                .put("total", amount).put("transactionStatus", "FINISHED");
    }

    private boolean sameMerchant(JSONObject d) {
        if (merchant == null) return false;
        for (String k : new String[] {"merchantEmail", "secretKey", "merchantId"}) {
            if (!merchant.optString(k).equals(d.optString(k))) return false;
        }
        return true;
    }

    private static JSONObject error(int code) throws Exception {
        return new JSONObject().put("errorCode", code);
    }
}
