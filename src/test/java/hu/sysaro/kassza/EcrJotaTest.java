package hu.sysaro.kassza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EcrJotaTest {
    /**
     * Two items, 2 × 450 + 1 × 300 = 1200, paid by 1000 + 200; the first has an accented name and
     * the second no taxRate.
     */
    private static final String RECEIPT = "{\"items\":[{\"name\":\"Bűvös kocka, Ő\",\"price\":450,\"qty\":2,\"taxRate\":\"3\"},"
            + "{\"name\":\"Kifli\",\"price\":300,\"qty\":1}],\"payments\":[{\"no\":1,\"amount\":1000},{\"no\":2,\"amount\":200}],\"total\":1200}";
    private AppHost host;

    @Before public void start() throws Exception { host = new AppHost(); }

    @After public void stop() throws Exception { host.close(); }

    private void configure() throws Exception {
        host.data("EcrJota.configure", "{\"ip\":\"127.0.0.1\",\"port\":" + AppHost.JOTA_PORT + "}");
    }

    private void openDay() throws Exception {
        configure();
        host.data("EcrJota.dayOpen", "{\"valto\":\"10000\"}");
    }

    /** What the register got for one command, in order. */
    private List<String> received(String cmd) {
        List<String> out = new ArrayList<>();
        synchronized (host.jota) {
            // Entries read as "CMD fields" under host.jota's monitor; substring(4) drops a
            // three-letter command and its space, so cmd is expected to be three letters.
            for (String r : host.jota.received) if (r.startsWith(cmd + " ")) out.add(r.substring(4));
        }
        return out;
    }

    @Test public void statusAnswersFromTheRegisterOnlyOnceConfigured() throws Exception {
        // Before configure there is no address, so status is rejected rather than asked of the
        // register.
        assertEquals("A pénztárgép IP címe nincs beállítva (configure).",
                host.error("EcrJota.status", "{}").getString("message"));
        configure();
        assertEquals("{\"ok\":true,\"mode\":1,\"dayOpen\":false,\"receiptOpen\":false}",
                host.data("EcrJota.status", "{}").toString());
    }

    @Test public void scanFindsTheRegisterInTheLocalSubnet() throws Exception {
        JSONObject r = host.data("EcrJota.scan", "{\"port\":" + AppHost.JOTA_PORT + "}");
        // The slash comes escaped as \/ because that is how the JSON writer renders it.
        assertEquals("[\"10.213.7.0\\/24\"]", r.getJSONArray("subnets").toString());
        assertEquals(1, r.getJSONArray("found").length());
        assertEquals("10.213.7.5", r.getJSONArray("found").getJSONObject(0).getString("ip"));
        assertEquals(AppHost.JOTA_PORT, r.getInt("scannedPort"));
    }

    @Test public void dayOpensAndClosesOnceEach() throws Exception {
        openDay();
        assertTrue(host.data("EcrJota.status", "{}").getBoolean("dayOpen"));
        // The opening amount 10000 from dayOpen reaches the register as field A of one HUY.
        assertEquals("[{A=10000}]", received("HUY").toString());
        host.data("EcrJota.dayClose", "{}");
        assertFalse(host.data("EcrJota.status", "{}").getBoolean("dayOpen"));
        // A second close, with the day already closed, is rejected.
        assertEquals("A nap nincs megnyitva a pénztárgépen.", host.error("EcrJota.dayClose", "{}").getString("message"));
    }

    @Test public void cashReportSendsItsSevenKeyPairs() throws Exception {
        configure();
        host.data("EcrJota.cashReport", "{}");
        List<String> expected = new ArrayList<>();
        for (String key : new String[] {"29", "29", "2A", "78", "76", "7E", "26"}) {
            expected.add("{G=D" + key + "\u001EC1}");
            expected.add("{G=D" + key + "\u001EC2}");
        }
        assertEquals(expected, received("VKO"));
    }

    @Test public void cashInTipBooksAValidAmountOnly() throws Exception {
        openDay();
        // Zero is no valid tip, and payment number 8 lies outside 1 to 7.
        assertEquals("Ervenytelen borravalo osszeg.", host.error("EcrJota.cashInTip", "{\"amount\":0}").getString("message"));
        assertEquals("Ervenytelen fizetoeszkoz-szam (1-7).",
                host.error("EcrJota.cashInTip", "{\"amount\":500,\"paymentNo\":8}").getString("message"));
        host.data("EcrJota.cashInTip", "{\"amount\":499.5,\"paymentNo\":2}");
        // 499.5 is sent rounded to 500 in E, and paymentNo 2 goes as C.
        assertEquals("[{A=1, B=7, C=2, E=500}]", received("HUW").toString());
    }

    @Test public void printReceiptSendsItemsInCp852AndAnswersTheRegistersNumbers() throws Exception {
        openDay();
        JSONObject r = host.data("EcrJota.printReceipt", RECEIPT);
        assertEquals("{\"ok\":true,\"receiptNo\":\"1\",\"apNumber\":\"A29400001\",\"zarasSzam\":\"0\"}", r.toString());
        // Each item goes as one HUM: the price in I, the quantity with three decimals and a comma,
        // e.g. 2 → "2,000", and C = 3 for both, the second getting 3 though it gave no taxRate;
        // the accented name arrives unchanged.
        assertEquals("[{B=Bűvös kocka, Ő, C=3, I=450, Z=2,000}, {B=Kifli, C=3, I=300, Z=1,000}]", received("HUM").toString());
        // Each payment goes as one HUO, with its number in A and its amount in B.
        assertEquals("[{A=1, B=1000}, {A=2, B=200}]", received("HUO").toString());
    }

    @Test public void printReceiptRefusalsLeaveNoReceiptOpen() throws Exception {
        openDay();
        host.jota.execute("HUM", Map.of("B", "Kifli", "C", "3", "I", "300", "Z", "1,000"));
        assertEquals("A pénztárgépen már van nyitott nyugta.", host.error("EcrJota.printReceipt", RECEIPT).getString("message"));
        // Closes that receipt so the next cases start with none open.
        host.jota.execute("HUR", Map.of());

        String refusedItem = RECEIPT.replace("Kifli", " ");
        // A blank item name is a field too short for HUM.
        assertEquals("Túl rövid mező a(z) HUM parancsban.", host.error("EcrJota.printReceipt", refusedItem).getString("message"));
        // Two HUR are on record by now, and status shows no receipt left open after the refusal.
        assertEquals(2, received("HUR").size());
        assertFalse(host.data("EcrJota.status", "{}").getBoolean("receiptOpen"));

        assertEquals("A pénztárgép nem hajtotta végre a műveletet (9: A vegosszeg elter a tetelek osszegetol).",
                host.error("EcrJota.printReceipt", RECEIPT.replace(":1200}", ":1300}")).getString("message"));
        assertFalse(host.data("EcrJota.status", "{}").getBoolean("receiptOpen"));
    }

    @Test public void cancelReceiptChecksTheOriginalThenPrintsAStorno() throws Exception {
        openDay();
        String storno = "{\"origDate\":\"261215\",\"origDailyRepNo\":\"3\",\"origReceiptNo\":\"17\","
                + "\"items\":[{\"name\":\"Kifli\",\"price\":300,\"qty\":1}],\"payments\":[{\"no\":1,\"amount\":300}],\"total\":300}";
        assertEquals("Érvénytelen eredeti dátum (6 számjegy, ÉÉHHNN kell).",
                host.error("EcrJota.cancelReceipt", storno.replace("261215", "26-12-15")).getString("message"));
        assertEquals("Hiányzó eredeti nyugtaszám.",
                host.error("EcrJota.cancelReceipt", storno.replace("\"17\"", "\" \"")).getString("message"));
        assertEquals("1", host.data("EcrJota.cancelReceipt", storno).getString("receiptNo"));
        // The first HUS carries the original date in B, the daily report number in D and the
        // receipt number in E.
        assertEquals("{A=9, B=261215, C=, D=3, E=17, F=Vásárló, G=-, H=-, I=-, J=-, K=-, L=-}", received("HUS").get(0));
        // Only the second and third HUK are compared.
        assertEquals("[{A=2}, {A=1}]", received("HUK").subList(1, 3).toString());
    }
}
