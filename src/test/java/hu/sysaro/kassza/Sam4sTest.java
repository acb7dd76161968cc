/*
 * Exercises the Sam4s plugin's available and send calls against the serial register that AppHost
 * provides at AppHost.SAM4S_DEVICE. The tests read the register's frame count and switch it silent
 * through host.sam4s.
 */
package hu.sysaro.kassza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Sam4sTest {
    /**
     * A JSON fragment of the form "device":"<path>", spliced into each argument object.
     */
    private static final String DEVICE = "\"device\":\"" + AppHost.SAM4S_DEVICE + "\"";
    private AppHost host;

    @Before public void start() throws Exception { host = new AppHost(); }

    @After public void stop() throws Exception { host.close(); }

    @Test public void availableTellsWhetherThePortCanBeWritten() throws Exception {
        // Android's org.json escapes each / in the device path as \/ when it serializes the
        // result.
        assertEquals("{\"available\":true,\"device\":\"\\/dev\\/ttySAM4S\",\"writable\":true}",
                host.data("Sam4s.available", "{" + DEVICE + "}").toString());
        assertFalse(host.data("Sam4s.available", "{\"device\":\"/dev/ttyNINCS\"}").getBoolean("available"));
        // A path outside /dev is not used as given; the answer names /dev/ttyS3 instead.
        assertEquals("/dev/ttyS3", host.data("Sam4s.available", "{\"device\":\"/tmp/ttySAM4S\"}").getString("device"));
    }

    @Test public void sendDeliversTheFrameAndDecodesTheReply() throws Exception {
        JSONObject r = host.data("Sam4s.send", "{" + DEVICE + ",\"payload\":\"NYUGTA;Őrült Ügyfél;450\"}");
        // The reply holds the frame count, 1, and the payload echoed back, so the accented
        // Hungarian letters survive the trip both ways.
        assertEquals("OK 1 NYUGTA;Őrült Ügyfél;450", r.getString("response"));
        assertFalse(r.getBoolean("timedOut"));

        // With expectResponse false the call returns an empty response and timedOut false without
        // waiting for a reply.
        JSONObject noWait = host.data("Sam4s.send", "{" + DEVICE + ",\"payload\":\"X\",\"expectResponse\":false}");
        assertEquals("", noWait.getString("response"));
        assertFalse(noWait.getBoolean("timedOut"));
        // The second frame may reach the register only after the call has returned, so the loop
        // polls for up to about one second until the count reaches 2.
        for (int i = 0; i < 100 && host.sam4s.frames < 2; i++) Thread.sleep(10);
        assertEquals(2, host.sam4s.frames);
    }

    @Test public void aSilentRegisterTimesOut() throws Exception {
        host.sam4s.silent = true;
        long t0 = System.currentTimeMillis();
        JSONObject r = host.data("Sam4s.send", "{" + DEVICE + ",\"payload\":\"X\",\"timeoutMs\":700}");
        assertTrue(r.getBoolean("timedOut"));
        // The call waits at least the given timeoutMs of 700 before it reports timedOut.
        assertTrue(System.currentTimeMillis() - t0 >= 700);
    }

    @Test public void sendRejectsAnEmptyFrameAndAMissingPort() throws Exception {
        // An empty payload is refused; a device path that does not exist gives an error that names
        // the path.
        assertEquals("Üres PTG-keret.", host.error("Sam4s.send", "{" + DEVICE + ",\"payload\":\"\"}").getString("message"));
        assertEquals("A soros port nem található: /dev/ttyNINCS",
                host.error("Sam4s.send", "{\"device\":\"/dev/ttyNINCS\",\"payload\":\"X\"}").getString("message"));
    }
}
