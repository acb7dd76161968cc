/*
 * Exposes classic Bluetooth serial (RFCOMM) printing to the JavaScript side of a Capacitor app: it
 * lists bonded devices, opens one socket, streams raw bytes and closes the socket. The connection
 * lives in three fields that doConnect fills together and closeQuietly clears together, so at most
 * one printer is connected at a time. On Android 12 and later, listPaired and connect first
 * request BLUETOOTH_CONNECT, and btPermCb resumes the original call by its method name. write and
 * isConnected only read the shared fields, so connect must succeed before write can send anything.
 */
package hu.sysaro.kassza;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Base64;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Set;
import java.util.UUID;

/**
 * Natív Bluetooth Classic (SPP / RFCOMM, soros port profil) kliens kassza-nyomtatókhoz,
 * köztük a belső (Newland) nyomtatóhoz.
 *
 * A JS felé elérhető metódusok: listPaired / connect / write / isConnected / disconnect.
 */
@CapacitorPlugin(
    name = "LKPrinter",
    permissions = {
        @Permission(alias = "btconnect", strings = { Manifest.permission.BLUETOOTH_CONNECT })
    }
)
public class LKPrinterPlugin extends Plugin {

    // Szabványos Bluetooth soros (SPP) profil UUID-ja.
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    // A belső (Newland) nyomtató MAC-címe.
    private static final String NEWLAND_INNER = "00:01:02:03:0A:0B";

    // Assigned only after a socket has connected, and null when there is no open connection.
    private BluetoothSocket socket;
    private OutputStream out;
    private String connectedAddress;

    // Android 12 (API 31, S) made BLUETOOTH_CONNECT a runtime permission; older versions get
    // Bluetooth access from the manifest alone.
    private boolean runtimePermNeeded() { return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S; }

    private boolean hasBtPerm() {
        if (!runtimePermNeeded()) return true; // Android 11 és alatta: manifeszt-engedély elég
        return ContextCompat.checkSelfPermission(getContext(), Manifest.permission.BLUETOOTH_CONNECT)
            == PackageManager.PERMISSION_GRANTED;
    }

    // -------- engedély-flow (BLUETOOTH_CONNECT) --------

    @PermissionCallback
    private void btPermCb(PluginCall call) {
        // Runs after the user answers the permission dialog; a denial rejects the call that asked
        // for it.
        if (!hasBtPerm()) { call.reject("Nincs Bluetooth-engedély (BLUETOOTH_CONNECT)."); return; }
        // Only connect and listPaired request this permission, so any method name other than
        // connect is treated as listPaired.
        String m = call.getMethodName();
        if ("connect".equals(m)) doConnect(call);
        else doListPaired(call);
    }

    // -------- párosított nyomtatók listázása --------

    @PluginMethod
    public void listPaired(PluginCall call) {
        // Without the permission, the call is parked and then resumed in btPermCb once the dialog
        // is answered.
        if (!hasBtPerm()) { requestPermissionForAlias("btconnect", call, "btPermCb"); return; }
        doListPaired(call);
    }

    private void doListPaired(PluginCall call) {
        try {
            BluetoothAdapter ad = BluetoothAdapter.getDefaultAdapter();
            if (ad == null) { call.reject("Ezen az eszközön nincs Bluetooth-adapter."); return; }
            if (!ad.isEnabled()) { call.reject("A Bluetooth ki van kapcsolva."); return; }

            JSArray arr = new JSArray();
            // A null set is treated as empty, so the result then holds an empty devices array.
            Set<BluetoothDevice> bonded = ad.getBondedDevices();
            if (bonded != null) {
                for (BluetoothDevice d : bonded) {
                    JSObject o = new JSObject();
                    String name = d.getName();
                    String addr = d.getAddress();
                    // Falls back to the MAC address when the device reports no name or an empty
                    // one, so every entry has something to display.
                    o.put("name", name != null && !name.isEmpty() ? name : addr);
                    o.put("address", addr);
                    int t = d.getType();
                    o.put("type", t == BluetoothDevice.DEVICE_TYPE_CLASSIC ? "classic"
                            : t == BluetoothDevice.DEVICE_TYPE_LE ? "le"
                            : t == BluetoothDevice.DEVICE_TYPE_DUAL ? "dual" : "unknown");
                    // -1 marks a device that reports no Bluetooth class.
                    int major = -1;
                    BluetoothClass bc = d.getBluetoothClass();
                    if (bc != null) major = bc.getMajorDeviceClass();
                    o.put("majorClass", major);
                    // nyomtató-heurisztika: IMAGING major-class, vagy névben "print", vagy a Newland belsője
                    boolean likely = major == BluetoothClass.Device.Major.IMAGING
                            || (name != null && name.toLowerCase().contains("print"))
                            || NEWLAND_INNER.equalsIgnoreCase(addr);
                    // True if any of the three tests above matches; for example, a bonded device
                    // named "BT-Printer" with an unknown class still counts, because the name test
                    // ignores case.
                    o.put("likelyPrinter", likely);
                    arr.put(o);
                }
            }
            JSObject res = new JSObject();
            res.put("devices", arr);
            call.resolve(res);
        } catch (Exception e) {
            // Any exception from the adapter calls becomes a rejection that carries its message.
            call.reject("A párosított eszközök lekérése sikertelen: " + e.getMessage());
        }
    }

    // -------- csatlakozás --------

    @PluginMethod
    public void connect(PluginCall call) {
        if (!hasBtPerm()) { requestPermissionForAlias("btconnect", call, "btPermCb"); return; }
        doConnect(call);
    }

    private void doConnect(PluginCall call) {
        String address = call.getString("address");
        // A missing or empty address rejects before any existing connection is touched.
        if (address == null || address.isEmpty()) { call.reject("Hiányzó eszközcím (address)."); return; }
        try {
            // Closing first means a failed attempt below leaves no connection open, rather than
            // leaving the previous one open.
            closeQuietly(); // ne maradhasson előző foglalt socket
            BluetoothAdapter ad = BluetoothAdapter.getDefaultAdapter();
            if (ad == null || !ad.isEnabled()) { call.reject("A Bluetooth nem elérhető."); return; }
            // Ongoing discovery slows down RFCOMM connections, so it is cancelled; a failure here
            // is ignored because connecting does not depend on it.
            try { ad.cancelDiscovery(); } catch (Exception ignore) {}

            // getRemoteDevice throws IllegalArgumentException for a malformed MAC address, and the
            // outer catch turns that into a connect rejection.
            BluetoothDevice dev = ad.getRemoteDevice(address);
            BluetoothSocket s = null;
            try {
                // 1) szabványos SPP
                s = dev.createRfcommSocketToServiceRecord(SPP_UUID);
                // Blocks until the link is up, or throws, which moves on to the fallback.
                s.connect();
            } catch (Exception spp) {
                // The failed SPP socket is closed before the retry, so it does not hold the
                // connection attempt open.
                if (s != null) try { s.close(); } catch (Exception y) {}
                s = null;
                try {
                    // 2) tartalék: közvetlenül az 1-es RFCOMM-csatorna
                    Method m = dev.getClass().getMethod("createRfcommSocket", int.class);
                    s = (BluetoothSocket) m.invoke(dev, 1);
                    s.connect();
                } catch (Exception fb) {
                    if (s != null) try { s.close(); } catch (Exception y) {}
                    // Both failure messages go into one exception, so the rejection text shows why
                    // each attempt failed.
                    throw new Exception("SPP: " + spp.getMessage() + " | fallback: " + fb.getMessage());
                }
            }
            // The fields are assigned only after a successful connect, so on any failure they stay
            // null.
            socket = s;
            out = s.getOutputStream();
            connectedAddress = address;

            JSObject res = new JSObject();
            res.put("connected", true);
            res.put("address", address);
            call.resolve(res);
        } catch (Exception e) {
            // Also clears the fields if getOutputStream throws after socket has already been
            // assigned.
            closeQuietly();
            call.reject("Csatlakozás sikertelen: " + e.getMessage());
        }
    }

    // -------- nyers adat küldése (base64-ben jön a JS-ből) --------

    @PluginMethod
    public void write(PluginCall call) {
        String b64 = call.getString("dataBase64");
        if (b64 == null) { call.reject("Hiányzó adat (dataBase64)."); return; }
        // A null stream or socket, or a socket that does not report connected, rejects before the
        // data is decoded.
        if (out == null || socket == null || !socket.isConnected()) {
            call.reject("Nincs nyitott nyomtató-kapcsolat. Előbb connect().");
            return;
        }
        try {
            // Malformed base64 throws IllegalArgumentException, which the catch below reports as a
            // write failure.
            byte[] data = Base64.decode(b64, Base64.DEFAULT);
            // 512 bájtos darabokban küldjük
            final int CHUNK = 512;
            // Example: 1300 bytes go out as 512, 512 and 276, each followed by a flush and a 20 ms
            // pause; an empty payload writes nothing and resolves.
            for (int i = 0; i < data.length; i += CHUNK) {
                int len = Math.min(CHUNK, data.length - i);
                out.write(data, i, len);
                out.flush();
                try { Thread.sleep(20); } catch (InterruptedException ie) {} // kis szünet a darabok között
            }
            // Resolves only after every chunk is flushed; a failure partway leaves the earlier
            // chunks already sent and the connection still open.
            call.resolve();
        } catch (Exception e) {
            call.reject("Írás sikertelen: " + e.getMessage());
        }
    }

    // -------- állapot / lecsatlakozás --------

    @PluginMethod
    public void isConnected(PluginCall call) {
        // All three conditions must hold, so after closeQuietly this always reports false.
        boolean ok = socket != null && socket.isConnected() && out != null;
        JSObject res = new JSObject();
        res.put("connected", ok);
        // The address is null whenever connected is false.
        res.put("address", ok ? connectedAddress : null);
        call.resolve(res);
    }

    @PluginMethod
    public void disconnect(PluginCall call) {
        // With nothing open this just resolves, because closeQuietly skips null fields.
        closeQuietly();
        call.resolve();
    }

    // Close errors are swallowed so cleanup runs to the end: the stream closes before the socket,
    // and the fields are nulled even if closing threw.
    private void closeQuietly() {
        try { if (out != null) out.close(); } catch (Exception ignore) {}
        try { if (socket != null) socket.close(); } catch (Exception ignore) {}
        out = null; socket = null; connectedAddress = null;
    }
}
