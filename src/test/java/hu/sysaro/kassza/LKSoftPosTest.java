package hu.sysaro.kassza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import stubs.SoftPosAppStandIn;

@RunWith(RobolectricTestRunner.class)
public class LKSoftPosTest {
    /**
     * Left unclosed so that each test can append fields such as provider before the closing brace.
     */
    private static final String MERCHANT =
            "{\"merchantEmail\":\"bolt@example.hu\",\"secretKey\":\"s3cret\",\"merchantId\":\"M-1001\",\"deviceName\":\"Kassza 1\"";
    private AppHost host;

    @Before public void start() throws Exception { host = new AppHost(); }

    @After public void stop() throws Exception { host.close(); }

    private String code(String method, String options) throws Exception {
        return host.error("LKSoftPos." + method, options).getString("code");
    }

    @Test public void isAvailableFollowsTheInstalledApp() throws Exception {
        assertTrue(host.data("LKSoftPos.isAvailable", "{}").getBoolean("available"));
        shadowOf(host.app.getPackageManager()).removePackage(SoftPosAppStandIn.PKG);
        assertFalse(host.data("LKSoftPos.isAvailable", "{}").getBoolean("available"));
        // Without the app even a valid payment is rejected with NO_APP.
        assertEquals("NO_APP", code("payCard", "{\"amount\":100}"));
    }

    @Test public void registrationIsStoredOnlyOnSuccessAndCleared() throws Exception {
        // A secretKey of one space counts as missing.
        assertEquals("BAD_CREDENTIALS", code("registerDevice", MERCHANT.replace("s3cret", " ") + "}"));
        assertEquals("UNKNOWN_PROVIDER", code("registerDevice", MERCHANT + ",\"provider\":\"other\"}"));
        host.softPos.operatorBacksOut = true;
        // Backing out resolves rather than rejects, and nothing is stored.
        assertEquals("CANCELLED", host.data("LKSoftPos.registerDevice", MERCHANT + "}").getString("category"));
        assertFalse(host.data("LKSoftPos.deviceStatus", "{}").getBoolean("registered"));

        assertEquals("{\"success\":true,\"merchantId\":\"M-1001\",\"deviceName\":\"Kassza 1\"}",
                host.data("LKSoftPos.registerDevice", MERCHANT + "}").toString());
        assertTrue(host.data("LKSoftPos.deviceStatus", "{}").getBoolean("registered"));
        assertTrue(host.data("LKSoftPos.login", "{}").getBoolean("success"));

        host.data("LKSoftPos.clearDevice", "{}");
        assertFalse(host.data("LKSoftPos.deviceStatus", "{}").getBoolean("registered"));
        // After clearDevice, login is rejected as unregistered.
        assertEquals("NOT_REGISTERED", code("login", "{}"));
    }

    @Test public void payCardIsApprovedOnlyWithACardThatCoversIt() throws Exception {
        assertEquals("BAD_AMOUNT", code("payCard", "{\"amount\":0}"));
        // The not-registered outcome resolves with a category instead of rejecting.
        assertEquals("DEVICE_NOT_REGISTERED", host.data("LKSoftPos.payCard", "{\"amount\":1500}").getString("category"));
        host.data("LKSoftPos.registerDevice", MERCHANT + "}");
        // Registered but with no card presented, the payment fails as insufficient funds.
        assertEquals("{\"approved\":false,\"status\":\"FAILED\",\"category\":\"INSUFFICIENT_FUNDS\",\"errorCode\":2013}",
                host.data("LKSoftPos.payCard", "{\"amount\":1500}").toString());

        host.softPos.presentCard(2000);
        // Pays 1499.6 on a card worth 2000; the reference "Nyugta 42/á" comes back as orderRef
        // "Nyugta42/a", with the space dropped and the accent stripped.
        JSONObject paid = host.data("LKSoftPos.payCard", "{\"amount\":1499.6,\"reference\":\"Nyugta 42/á\"}");
        assertEquals("FINISHED", paid.getString("status"));
        assertTrue(paid.getBoolean("approved"));
        assertEquals("Nyugta42/a", paid.getString("orderRef"));
        assertTrue(paid.getLong("transactionId") > 0);
        assertEquals("simplebusiness://externaltransaction", host.softPos.requests.get(3).toString().split("\\?")[0]);

        host.softPos.operatorBacksOut = true;
        assertEquals("CANCELLED", host.data("LKSoftPos.payCard", "{\"amount\":100}").getString("status"));

        host.softPos.operatorAway = true;
        // With the operator away, this payment gets no answer and stays open.
        String left = host.post("LKSoftPos.payCard", "{\"amount\":100}");
        assertEquals("ALREADY_IN_PROGRESS", host.data("LKSoftPos.payCard", "{\"amount\":100}").getString("category"));
        // A pause and resume with no answer ends the open payment as CANCELLED.
        host.controller.pause().resume();
        assertEquals("CANCELLED", host.await(left, 5000).getJSONObject("data").getString("status"));
        host.softPos.operatorAway = false;
        assertTrue(host.data("LKSoftPos.payCard", "{\"amount\":100}").getBoolean("approved"));
    }

    @Test public void aTamperedDeviceStartsNoPayment() throws Exception {
        host.data("LKSoftPos.registerDevice", MERCHANT + "}");
        // Sets a tag list containing test-keys, which IntegrityGuard.check reports as tampered.
        ShadowBuild.setTags("release-keys,test-keys");
        assertEquals("DEVICE_TAMPERED", code("payCard", "{\"amount\":100}"));
        assertEquals(1, host.softPos.requests.size());
    }

    @Test public void refundReturnsAtMostTheOriginalPayment() throws Exception {
        host.data("LKSoftPos.registerDevice", MERCHANT + "}");
        host.softPos.presentCard(5000);
        long tx = host.data("LKSoftPos.payCard", "{\"amount\":3000,\"reference\":\"R-7\"}").getLong("transactionId");
        // A refund of 3001 exceeds the original 3000 and is rejected with BAD_REQUEST.
        assertEquals("BAD_REQUEST", code("refund", "{\"originalTotal\":3000,\"refundTotal\":3001,\"transactionId\":" + tx + "}"));

        JSONObject r = host.data("LKSoftPos.refund", "{\"originalTotal\":3000,\"refundTotal\":2000,\"transactionId\":" + tx + "}");
        assertTrue(r.getBoolean("approved"));
        assertEquals(tx, r.getLong("parentTransactionId"));
        JSONObject rest = host.data("LKSoftPos.refund", "{\"originalTotal\":3000,\"refundTotal\":1500,\"orderRef\":\"R-7\"}");
        assertEquals("{\"approved\":false,\"status\":\"FAILED\",\"category\":\"LIMIT\",\"errorCode\":5110}", rest.toString());
    }

    @Test public void theSandboxAnswerReachesOnlyTheSandboxPayment() throws Exception {
        host.data("LKSoftPos.registerDevice", MERCHANT + "}");
        host.softPos.presentCard(5000);
        host.softPos.operatorAway = true;
        String live = host.post("LKSoftPos.payCard", "{\"amount\":100}");
        // Steps 100 ms so the live payment has been started and left waiting.
        host.events(live, 100);
        host.softPos.operatorAway = false;
        JSONObject sandbox = host.data("LKSoftPos.payCard", "{\"amount\":200,\"sandbox\":true}");
        assertTrue(sandbox.getBoolean("approved"));
        // The third request, after the registration and the live payment, uses the sandbox scheme.
        assertEquals("simplebusiness-sandbox", host.softPos.requests.get(2).getScheme());
        List<JSONObject> liveAnswers = host.events(live, 200);
        // The live payment gets exactly one answer, CANCELLED, and not the sandbox approval.
        assertEquals(1, liveAnswers.size());
        assertEquals("CANCELLED", liveAnswers.get(0).getJSONObject("data").getString("status"));
    }
}
