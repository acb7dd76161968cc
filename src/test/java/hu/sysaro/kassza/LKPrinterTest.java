/*
 * Drives the LKPrinter plugin against the Bluetooth printer that AppHost pairs: listing bonded
 * devices, the runtime permission request, connecting with its fallback, writing and
 * disconnecting. Each test starts a fresh AppHost, whose copy thread fills host.printed with what
 * the app writes. Failures are read from the rejected call's message. One test swaps in the
 * NoChannelOne shadow so that the fallback socket can't be opened either.
 */
package hu.sysaro.kassza;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.pm.PackageManager;
import android.util.Base64;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;

@RunWith(RobolectricTestRunner.class)
public class LKPrinterTest {
    private static final String CONNECT = "{\"address\":\"" + AppHost.PRINTER + "\"}";
    private AppHost host;

    /** A device whose RFCOMM channel 1 can't be opened either. */
    @Implements(BluetoothDevice.class)
    public static class NoChannelOne extends ShadowBluetoothDevice {
        /**
         * Every channel throws, so together with a refused SPP socket no connection can be made.
         */
        @Implementation protected BluetoothSocket createRfcommSocket(int channel) throws IOException {
            throw new IOException("channel " + channel + " refused");
        }
    }

    @Before public void start() throws Exception { host = new AppHost(); }

    @After public void stop() throws Exception { host.close(); }

    @Test public void listPairedShowsEachBondedDeviceAndWhetherItLooksLikeAPrinter() throws Exception {
        // Adds three devices after AppHost's printer: a COMPUTER named Belso, an unnamed PHONE,
        // and a PHONE whose name contains PRINTER.
        host.pair("00:01:02:03:0A:0B", "Belso", BluetoothClass.Device.Major.COMPUTER);
        host.pair("11:22:33:44:55:66", null, BluetoothClass.Device.Major.PHONE);
        host.pair("22:33:44:55:66:77", "Label PRINTER", BluetoothClass.Device.Major.PHONE);
        JSONArray d = host.data("LKPrinter.listPaired", "{}").getJSONArray("devices");
        // AppHost's printer comes first, and majorClass is the IMAGING class it was paired with.
        assertEquals("{\"name\":\"PT-210 Printer\",\"address\":\"66:55:44:33:22:11\",\"type\":\"classic\","
                + "\"majorClass\":1536,\"likelyPrinter\":true}", d.get(0).toString());
        assertTrue(d.getJSONObject(1).getBoolean("likelyPrinter"));
        // A device without a name is listed under its address and is not taken for a printer.
        assertEquals("11:22:33:44:55:66", d.getJSONObject(2).getString("name"));
        assertFalse(d.getJSONObject(2).getBoolean("likelyPrinter"));
        // A PHONE counts as a likely printer when its name says PRINTER.
        assertTrue(d.getJSONObject(3).getBoolean("likelyPrinter"));

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // With the adapter off, listPaired is rejected.
        assertEquals("A Bluetooth ki van kapcsolva.", host.error("LKPrinter.listPaired", "{}").getString("message"));
    }

    /** listPaired without the grant: the dialog is asked, and the user answers it with result. */
    private JSONObject listPairedAnswering(int result) throws Exception {
        // Revokes the grant AppHost gave, so the call must ask for it.
        shadowOf(host.app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        ShadowActivity activity = shadowOf(host.controller.get());
        String id = host.post("LKPrinter.listPaired", "{}");
        // Steps the looper in 10 ms rounds, up to 100 of them, until the permission request
        // appears.
        for (int i = 0; i < 100 && activity.getLastRequestedPermission() == null; i++) host.events(id, 10);
        ShadowActivity.PermissionsRequest asked = activity.getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.BLUETOOTH_CONNECT}, asked.requestedPermissions);
        // A granted result is matched by an actual grant, so the app's permission state agrees
        // with what the dialog reports.
        if (result == PackageManager.PERMISSION_GRANTED) shadowOf(host.app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // Delivers the dialog's answer through the activity, as Android would once the user
        // chooses.
        host.controller.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {result});
        return host.await(id, 5000);
    }

    @Test public void grantingTheAskedPermissionListsThePrinters() throws Exception {
        JSONObject granted = listPairedAnswering(PackageManager.PERMISSION_GRANTED);
        assertEquals(1, granted.getJSONObject("data").getJSONArray("devices").length());
    }

    @Test public void denyingTheAskedPermissionRejects() throws Exception {
        JSONObject denied = listPairedAnswering(PackageManager.PERMISSION_DENIED);
        assertEquals("Nincs Bluetooth-engedély (BLUETOOTH_CONNECT).", denied.getJSONObject("error").getString("message"));
    }

    @Test public void connectFallsBackToChannelOne() throws Exception {
        assertEquals("Hiányzó eszközcím (address).", host.error("LKPrinter.connect", "{}").getString("message"));
        assertEquals("{\"connected\":true,\"address\":\"66:55:44:33:22:11\"}", host.data("LKPrinter.connect", CONNECT).toString());

        // The SPP socket is made to refuse and its earlier connection is closed, so the connected
        // answer has to come from the channel-1 fallback.
        shadowOf(host.printerSocket).setConnectException(new IOException("SPP refused"));
        host.printerSocket.close();
        assertTrue(host.data("LKPrinter.connect", CONNECT).getBoolean("connected"));
        assertTrue(host.data("LKPrinter.isConnected", "{}").getBoolean("connected"));
    }

    /**
     * NoChannelOne applies only to this test.
     */
    @Test @Config(shadows = NoChannelOne.class) public void connectFailsWhenNeitherChannelOpens() throws Exception {
        shadowOf(host.printerSocket).setConnectException(new IOException("SPP refused"));
        host.printerSocket.close();
        // The message names both failures, the SPP one first and then the fallback.
        assertTrue(host.error("LKPrinter.connect", CONNECT).getString("message").startsWith("Csatlakozás sikertelen: SPP: SPP refused | fallback"));
        // A failed connect leaves nothing connected.
        assertFalse(host.data("LKPrinter.isConnected", "{}").getBoolean("connected"));
    }

    @Test public void writeSendsTheWholeDataInOrder() throws Exception {
        // A one-byte payload, used only for the write before any connect.
        String data = "{\"dataBase64\":\"" + Base64.encodeToString(new byte[] {1}, Base64.NO_WRAP) + "\"}";
        assertEquals("Nincs nyitott nyomtató-kapcsolat. Előbb connect().", host.error("LKPrinter.write", data).getString("message"));
        host.data("LKPrinter.connect", CONNECT);
        // "A" is no valid Base64, so the write is rejected with a message starting "Írás
        // sikertelen: ".
        assertTrue(host.error("LKPrinter.write", "{\"dataBase64\":\"A\"}").getString("message").startsWith("Írás sikertelen: "));

        byte[] sent = new byte[1300];
        // Fills 1300 bytes with the pattern i × 7 wrapped at 256, e.g. byte 37 is 259 → 3.
        for (int i = 0; i < sent.length; i++) sent[i] = (byte) (i * 7);
        // Base64.DEFAULT breaks lines every 76 characters, and the newlines are escaped for the
        // JSON string, so the plugin is handed wrapped Base64.
        host.data("LKPrinter.write", "{\"dataBase64\":\"" + Base64.encodeToString(sent, Base64.DEFAULT).replace("\n", "\\n") + "\"}");
        // Waits up to 1 s for the copy thread to catch up.
        for (int i = 0; i < 100 && host.printed.size() < sent.length; i++) Thread.sleep(10);
        // Exact equality also shows that the two failed writes put no bytes on the socket.
        synchronized (host.printed) { assertArrayEquals(sent, host.printed.toByteArray()); }
    }

    @Test public void isConnectedUntilDisconnect() throws Exception {
        host.data("LKPrinter.connect", CONNECT);
        assertEquals("{\"connected\":true,\"address\":\"66:55:44:33:22:11\"}", host.data("LKPrinter.isConnected", "{}").toString());
        host.data("LKPrinter.disconnect", "{}");
        JSONObject r = host.data("LKPrinter.isConnected", "{}");
        assertFalse(r.getBoolean("connected"));
        // After disconnect the address is absent from the answer, not just stale.
        assertNull(r.opt("address"));
    }
}
