/*
 * Drives a cash register from a Capacitor plugin over plain TCP, using framed text commands: STX,
 * a sequence number, FS, a command code with GS-separated one-letter fields, a four-digit
 * CRC-16/ARC hex checksum, then ETX. Most plugin methods check their arguments on the calling
 * thread, then pass a Work lambda to run(), which does the socket work on a new thread and
 * resolves or rejects the PluginCall. Each such operation opens its own Session, which numbers
 * frames, encodes field values, parses replies into letter-keyed maps and turns error replies into
 * EcrException. State-changing commands go through asyncCommand, which polls HUX until the
 * register reports completion. The host and port stored by configure are shared volatile state
 * read by every operation except scan, which probes the local /24 subnets in parallel on its own.
 */
package hu.sysaro.kassza;

import android.util.Log;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;

@CapacitorPlugin(name = "EcrJota")
public class EcrJotaPlugin extends Plugin {

    private static final String TAG = "EcrJota";
    /**
     * Connect timeout for Session sockets only; probeEcr passes its own shorter timeout.
     */
    private static final int CONNECT_TIMEOUT_MS = 5000;
    /**
     * Used twice: as the socket read timeout, so one blocked read fails after 15 s, and as the
     * overall deadline of readFramePayload.
     */
    private static final int READ_TIMEOUT_MS = 15000;
    /**
     * Total time waitExecuteOk keeps polling HUX before it gives up with an EcrException.
     */
    private static final int ASYNC_MAX_MS = 90000;
    private static final byte STX = 0x02;
    private static final byte ETX = 0x03;
    private static final byte GS = 0x1D; // mező-elválasztó (Group Separator)
    private static final byte FS = 0x1C; // szekvenciaszám-elválasztó

    /**
     * ISO-8859-1 maps chars 0..255 to bytes one to one, so the output of cp852 becomes exactly the
     * intended bytes, and decoding a reply yields one char per byte; the CRC is computed on these
     * same bytes.
     */
    private static final Charset WIRE = Charset.forName("ISO-8859-1");

    /**
     * Written by configure and read by worker threads, hence volatile; an empty host makes run()
     * reject every operation.
     */
    private volatile String host = "";
    /**
     * Default 1001 stays in effect until configure supplies a port.
     */
    private volatile int port = 1001;

    // A magyar ékezetes betűket CP852 kódra képezi; a többi 0xFF feletti jel '?' lesz.
    private static String cp852(String s) {
        // A null value becomes an empty field rather than failing the frame build.
        if (s == null) return "";
        StringBuilder o = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            int cp;
            switch (c) {
                case 'á': cp = 0xA0; break;
                case 'Á': cp = 0xB5; break;
                case 'é': cp = 0x82; break;
                case 'É': cp = 0x90; break;
                case 'í': cp = 0xA1; break;
                case 'Í': cp = 0xD6; break;
                case 'ó': cp = 0xA2; break;
                case 'Ó': cp = 0xE0; break;
                case 'ő': cp = 0x8B; break;
                case 'Ő': cp = 0x8A; break;
                case 'ö': cp = 0x94; break;
                case 'Ö': cp = 0x99; break;
                case 'ú': cp = 0xA3; break;
                case 'Ú': cp = 0xE9; break;
                case 'ű': cp = 0xFB; break;
                case 'Ű': cp = 0xEB; break;
                case 'ü': cp = 0x81; break;
                case 'Ü': cp = 0x9A; break;
                // Chars up to 0xFF pass through unchanged because WIRE encodes them as single
                // bytes; anything above would not fit in one byte, so it is sent as '?'.
                default: o.append(c > 0xFF ? '?' : c); continue;
            }
            // The cast keeps the mapped value below 0x100, so WIRE writes it out as that single
            // byte.
            o.append((char) cp);
        }
        return o.toString();
    }

    /**
     * Used only for debug logs; the mask stops negative bytes from sign-extending, so byte 0x82
     * prints as "82".
     */
    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x & 0xff));
        return s.toString();
    }

    /** Beállítja a pénztárgép IP-címét és portját. */
    @PluginMethod
    public void configure(PluginCall call) {
        String ip = call.getString("ip", "");
        // The null check covers a key that is present with a null value, which the default does
        // not replace.
        if (ip == null || ip.trim().isEmpty()) {
            call.reject("Hiányzó IP cím.");
            return;
        }
        // The trimmed address is stored and echoed back, so the caller sees what later calls will
        // use.
        host = ip.trim();
        port = call.getInt("port", 1001);
        JSObject r = new JSObject();
        r.put("ok", true);
        r.put("ip", host);
        r.put("port", port);
        call.resolve(r);
    }

    /** Kapcsolat-teszt + állapotlekérdezés (HUc): üzemmód, napnyitva, nyugtanyitva. */
    @PluginMethod
    public void status(PluginCall call) {
        // run() rejects right away if configure has not stored a host, so no socket is opened in
        // that case.
        run(call, () -> {
            Session s = new Session(host, port);
            try {
                Map<String, String> r = s.command("HUc", fields());
                JSObject out = new JSObject();
                out.put("ok", true);
                // Field A becomes an int with 0 for a missing or non-numeric value; B and C count
                // as true only when exactly "1", so a missing field reads as false.
                out.put("mode", intOf(r.get("A"), 0));
                out.put("dayOpen", "1".equals(r.get("B")));
                out.put("receiptOpen", "1".equals(r.get("C")));
                return out;
            } finally {
                s.close();
            }
        });
    }

    /**
     * Hálózati keresés: az eszköz helyi /24 alhálózatait végigpróbálja a megadott porton
     * (alapból 1001), háttérszálon, 48 párhuzamos szállal, és összegyűjti, mely címeken
     * válaszol pénztárgép.
     */
    @PluginMethod
    public void scan(PluginCall call) {
        // The port is read on the calling thread; scan does not use or change the configured host
        // and port.
        final int p = call.getInt("port", 1001);
        // Runs on its own thread instead of run(), so it works before configure and never rejects
        // for a missing host.
        new Thread(() -> {
            try {
                List<String> subnets = new ArrayList<>();
                final List<String> bases = new ArrayList<>();
                try {
                    Enumeration<NetworkInterface> ifs =
                            NetworkInterface.getNetworkInterfaces();
                    while (ifs != null && ifs.hasMoreElements()) {
                        NetworkInterface ni = ifs.nextElement();
                        // Interfaces that are down or loopback cannot reach a register on the LAN,
                        // so they are skipped.
                        if (!ni.isUp() || ni.isLoopback()) continue;
                        for (InterfaceAddress ia : ni.getInterfaceAddresses()) {
                            InetAddress a = ia.getAddress();
                            if (a == null || a.isLoopbackAddress()) continue;
                            String ip = a.getHostAddress();
                            // Skips IPv6 addresses (they contain ':') because the /24 logic below
                            // needs four dotted octets.
                            if (ip == null || ip.contains(":")) continue;
                            String[] o = ip.split("\\.");
                            if (o.length != 4) continue;
                            String base = o[0] + "." + o[1] + "." + o[2];
                            // Two addresses in the same /24 (e.g. Wi-Fi and a second address) add
                            // the subnet only once.
                            if (!bases.contains(base)) {
                                bases.add(base);
                                subnets.add(base + ".0/24");
                            }
                        }
                    }
                } catch (Exception ignored) {}

                final ConcurrentLinkedQueue<String> q = new ConcurrentLinkedQueue<>();
                for (String base : bases) {
                    // Hosts .1 to .254 are queued; .0 and .255 are left out, so each /24 gives 254
                    // probes.
                    for (int i = 1; i <= 254; i++) q.add(base + "." + i);
                }
                final CopyOnWriteArrayList<JSObject> found = new CopyOnWriteArrayList<>();
                // One count per worker; the latch opens once all 48 have drained the shared queue.
                final CountDownLatch latch = new CountDownLatch(48);
                for (int w = 0; w < 48; w++) {
                    new Thread(() -> {
                        String ip;
                        while ((ip = q.poll()) != null) {
                            // Each probe is bounded by its 500 ms connect timeout and a 500 ms
                            // read window, so 254 addresses over 48 workers take about six probes
                            // per worker.
                            JSObject r = probeEcr(ip, p, 500);
                            if (r != null) found.add(r);
                        }
                        latch.countDown();
                    }, "ecr-scan-" + w).start();
                }
                // Blocks only this scan thread, never the plugin caller.
                latch.await();

                // Rendezés IP szerint.
                List<JSObject> sorted = new ArrayList<>(found);
                // Workers finish in any order, so results are sorted by ipKey to give numeric IP
                // order.
                Collections.sort(sorted, (x, y) ->
                        ipKey(x.getString("ip", "")).compareTo(ipKey(y.getString("ip", ""))));
                JSArray arr = new JSArray();
                for (JSObject o : sorted) arr.put(o);

                JSArray sn = new JSArray();
                for (String s : subnets) sn.put(s);
                JSObject ok = new JSObject();
                ok.put("ok", true);
                ok.put("found", arr);
                ok.put("subnets", sn);
                ok.put("scannedPort", p);
                // With no register found, found is an empty array while subnets still lists each
                // "x.y.z.0/24" that was tried.
                call.resolve(ok);
            } catch (Exception e) {
                call.reject("Keresési hiba: "
                        + (e.getMessage() == null ? e.toString() : e.getMessage()));
            }
        }, "ecr-scan").start();
    }

    /** IP rendezési kulcs: octettjei zero-pad-elve (hogy a .9 fusson a .10 elé). */
    private static String ipKey(String ip) {
        String[] o = ip.split("\\.");
        StringBuilder s = new StringBuilder();
        for (String x : o) s.append(String.format(Locale.US, "%03d", intOf(x, 0)));
        return s.toString();
    }

    /** Egyetlen IP kipróbálása HUc kéréssel: pénztárgépnek számít, ha A vagy B mezőt ad vissza. */
    private static JSObject probeEcr(String ip, int port, int timeoutMs) {
        // Uses a bare socket instead of Session so it can apply the short scan timeout and avoid
        // EcrException for non-registers.
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(ip, port), timeoutMs);
            s.setSoTimeout(timeoutMs);
            // The sequence number is fixed at "1" and HUc is sent with no fields, the same status
            // query status() makes.
            String core = "1" + (char) FS + "HUc";
            // The CRC covers only the sequence, FS and command; STX and ETX lie outside it.
            String frame = (char) STX + core + crc16arc(core.getBytes(WIRE)) + (char) ETX;
            OutputStream out = s.getOutputStream();
            out.write(frame.getBytes(WIRE));
            out.flush();
            InputStream in = s.getInputStream();
            ByteArrayOutputStream acc = new ByteArrayOutputStream();
            long deadline = System.currentTimeMillis() + timeoutMs;
            boolean sawStx = false, sawEtx = false;
            // The deadline is checked between reads, while setSoTimeout limits each single read to
            // timeoutMs.
            while (System.currentTimeMillis() < deadline) {
                int b = in.read();
                if (b < 0) break;
                acc.write(b);
                if (b == STX) sawStx = true;
                // Reading stops at the first ETX, so anything the device sends after the frame is
                // ignored.
                if (b == ETX) { sawEtx = true; break; }
            }
            // Without a full STX...ETX frame the device is not counted as a register.
            if (!sawStx || !sawEtx) return null;
            // A válasz: sorszám FS mezők CRC; mező-elválasztó a GS (0x1D).
            String raw = new String(acc.toByteArray(), WIRE);
            String after;
            int fs = raw.indexOf(FS);
            if (fs >= 0) {
                int etxAt = raw.lastIndexOf(ETX);
                // Keeps the text between the sequence separator and the last ETX, which still ends
                // with the CRC.
                after = raw.substring(fs + 1, etxAt);
            } else {
                after = "";
            }
            // Az utolsó 4 hexa jel a CRC, levágjuk.
            if (after.length() >= 4
                    && after.substring(after.length() - 4).matches("[0-9A-Fa-f]{4}")) {
                after = after.substring(0, after.length() - 4);
            }
            Map<String, String> m = new LinkedHashMap<>();
            // A successful reply begins with GS; an error reply leaves the map empty, and the
            // device is then rejected below.
            if (!after.isEmpty() && after.charAt(0) == GS) {
                for (String part : after.substring(1).split("\\x1D", -1)) {
                    if (part.isEmpty()) continue;
                    // The first char of each part is the field key and the rest its value, e.g.
                    // "B1" gives B = "1".
                    m.put(part.substring(0, 1), part.length() > 1 ? part.substring(1) : "");
                }
            }
            // A reply with neither field A nor field B does not count as a register.
            if (!m.containsKey("A") && !m.containsKey("B")) return null;
            JSObject r = new JSObject();
            r.put("ip", ip);
            r.put("port", port);
            r.put("dayOpen", "1".equals(m.get("B")));
            r.put("mode", intOf(m.get("A"), 0));
            r.put("receiptOpen", "1".equals(m.get("C")));
            return r;
        } catch (Exception e) {
            // Refused connections, timeouts and parse errors all mean "no register here".
            return null;
        } finally {
            try { s.close(); } catch (Exception ig) {}
        }
    }

    /** Napnyitás (HUY). */
    @PluginMethod
    public void dayOpen(PluginCall call) {
        // Read on the calling thread, before run() switches to a worker.
        String valto = call.getString("valto", "0");
        run(call, () -> {
            Session s = new Session(host, port);
            try {
                // The status reply is not inspected, but an error reply still aborts the operation
                // through EcrException.
                s.command("HUc", fields());
                s.enterSaleMode();
                // Negative or non-numeric amounts become 0, e.g. "-50" and "abc" both send A =
                // "0", while "1500" is sent as is; asyncCommand then waits for HUX to report
                // completion.
                s.asyncCommand("HUY", fields("A", String.valueOf(Math.max(0, intOf(valto, 0)))));
                JSObject r = new JSObject();
                r.put("ok", true);
                return r;
            } finally {
                s.close();
            }
        });
    }

    /** Napzárás (HUb). Előtte kilépés (escOut) és ellenőrzés, hogy a nap nyitva van. */
    @PluginMethod
    public void dayClose(PluginCall call) {
        run(call, () -> {
            Session s = new Session(host, port);
            try {
                // Three escape rounds come before the status check; their failures are swallowed
                // inside escOut.
                s.escOut(3);

                Map<String, String> st = s.command("HUc", fields());
                // B must be exactly "1"; otherwise the close is refused before HUb is sent.
                if (!"1".equals(st.get("B"))) {
                    throw new EcrException("A nap nincs megnyitva a pénztárgépen.");
                }
                s.asyncCommand("HUb", fields());
                JSObject r = new JSObject();
                r.put("ok", true);
                return r;
            } finally {
                s.close();
            }
        });
    }

    /**
     * Pénztárjelentés: 7 billentyűjel-pár (VKO) küldése egymás után, majd háttérben
     * 9 mp múlva külön kapcsolaton kilépés (escOut).
     */
    @PluginMethod
    public void cashReport(PluginCall call) {
        // Host and port are captured once so that the report and the delayed escape thread use the
        // same address even if configure runs in between.
        final String h = host;
        final int p = port;
        run(call, () -> {
            Session s = new Session(h, p);
            try {
                // 0x1E separates the two parts inside the G field value.
                String sep = String.valueOf((char) 0x1E);
                // Seven codes, each sent as a C1 then C2 pair; with the pauses, the loop sleeps 7
                // × 300 ms = 2.1 s plus the round trips.
                String[] ss = {"29", "29", "2A", "78", "76", "7E", "26"};
                for (int i = 0; i < ss.length; i++) {
                    String sc = ss[i];
                    // The G value is "D", the code, the 0x1E separator, then "C1"; the reply map
                    // is not inspected.
                    s.command("VKO", fields("G", "D" + sc + sep + "C1"));
                    Thread.sleep(100);
                    s.command("VKO", fields("G", "D" + sc + sep + "C2"));
                    Thread.sleep(200);
                }
                JSObject r = new JSObject();
                r.put("ok", true);
                return r;
            } finally {
                s.close();
            }
        });
        // Started regardless of how the report finishes; after 9 s it opens a fresh connection for
        // five escape rounds, and any failure is dropped without reaching the caller.
        new Thread(() -> {
            try {
                Thread.sleep(9000);
                Session s = new Session(h, p);
                try {
                    s.escOut(5);
                } finally {
                    s.close();
                }
            } catch (Exception ignored) {}
        }, "ecr-jota-esc").start();
    }

    /** Borravaló befizetése (HUW) a megadott fizetőeszközzel (1-7). */
    @PluginMethod
    public void cashInTip(PluginCall call) {
        final double amount = call.getDouble("amount", 0.0);
        final int paymentNo = call.getInt("paymentNo", 1);
        // Written as !(amount > 0) so that NaN is rejected as well as zero and negative amounts.
        if (!(amount > 0)) { call.reject("Ervenytelen borravalo osszeg."); return; }
        // The payment number must lie in 1..7, checked before any connection is opened.
        if (paymentNo < 1 || paymentNo > 7) { call.reject("Ervenytelen fizetoeszkoz-szam (1-7)."); return; }
        run(call, () -> {
            Session s = new Session(host, port);
            try {
                s.command("HUc", fields());
                s.enterSaleMode();
                // A and B are fixed at "1" and "7", C carries the payment number, and E the amount
                // rounded to whole units, e.g. 1234.5 becomes "1235".
                s.asyncCommand("HUW", fields("A", "1", "B", "7",
                        "C", String.valueOf(paymentNo), "E", intStr(amount)));
                JSObject r = new JSObject();
                r.put("ok", true);
                return r;
            } finally {
                s.close();
            }
        });
    }

    /**
     * Nyugta nyomtatása a pénztárgépen.
     * payments: [{no,amount}, ...]; items: [{name,price,qty,taxRate}, ...].
     */
    @PluginMethod
    public void printReceipt(PluginCall call) {
        JSArray itemsArg = call.getArray("items");
        JSArray paymentsArg = call.getArray("payments");
        // Missing arrays become empty so that the loops below simply do nothing.
        JSArray items = itemsArg != null ? itemsArg : new JSArray();
        JSArray payments = paymentsArg != null ? paymentsArg : new JSArray();
        double total = call.getDouble("total", 0.0);
        run(call, () -> {
            Session s = new Session(host, port);
            // Records whether any item line was sent, so HUR is attempted on failure only when
            // something is already on the register.
            boolean started = false;
            try {
                // Switches to sale mode and waits for completion before the status query, so the
                // HUc reply reflects the new mode.
                s.enterSaleMode();
                s.waitExecuteOk();
                Map<String, String> st = s.command("HUc", fields());
                if (!"1".equals(st.get("B"))) {
                    throw new EcrException("A nap nincs megnyitva a pénztárgépen.");
                }
                // A receipt that is already open on the register blocks this one.
                if ("1".equals(st.get("C"))) {
                    throw new EcrException("A pénztárgépen már van nyitott nyugta.");
                }

                for (int i = 0, n = items.length(); i < n; i++) {
                    JSONObject it = items.getJSONObject(i);
                    // Tax rate defaults to "3" and is sent as given, without range checks.
                    String tax = it.optString("taxRate", "3");
                    String name = it.optString("name", "").trim();
                    // Names are cut to 40 chars before cp852 encoding in command.
                    if (name.length() > 40) name = name.substring(0, 40);
                    String price = intStr(it.optDouble("price", 0));
                    // Quantities use three decimals and a comma, e.g. 1.5 becomes "1,500"; prices
                    // are rounded to whole units.
                    String qty = qtyStr(it.optDouble("qty", 1));
                    // Set before sending, so even a failed first item triggers HUR.
                    started = true;
                    s.asyncCommand("HUM", fields("B", name, "C", tax, "I", price, "Z", qty));
                }
                for (int i = 0, n = payments.length(); i < n; i++) {
                    JSONObject p = payments.getJSONObject(i);
                    String no = String.valueOf(p.optInt("no", 1));
                    String amt = intStr(p.optDouble("amount", 0));
                    // Payments use plain command, without a HUX wait; an error reply still throws.
                    s.command("HUO", fields("A", no, "B", amt));
                }
                s.command("HUP", fields("A", "0"));
                // The total is rounded like the prices and awaited through HUX.
                s.asyncCommand("HUQ", fields("A", intStr(total)));

                // Nyugtaszám: SER
                String receiptNo = "";
                // Each of the three lookups is separate, so a failure leaves only that value as ""
                // and the receipt still counts as printed.
                try {
                    Map<String, String> ser = s.command("SER", fields());
                    // Takes the first non-empty field in the order J, A, B, C.
                    receiptNo = firstNonEmpty(ser.get("J"), ser.get("A"), ser.get("B"), ser.get("C"));
                } catch (Exception ignored) {}

                // ÁP-szám: FNR
                String apNumber = "";
                try {
                    Map<String, String> fnr = s.command("FNR", fields());
                    apNumber = firstNonEmpty(fnr.get("B"), fnr.get("A"));
                } catch (Exception ignored) {}

                // Zárás száma: RNR
                String zarasSzam = "";
                try {
                    Map<String, String> rnr = s.command("RNR", fields());
                    zarasSzam = firstNonEmpty(rnr.get("A"), rnr.get("B"));
                } catch (Exception ignored) {}

                JSObject r = new JSObject();
                r.put("ok", true);
                r.put("receiptNo", receiptNo);
                r.put("apNumber", apNumber);
                r.put("zarasSzam", zarasSzam);
                return r;
            } catch (Exception e) {
                // Ha már ment ki tétel, hiba esetén HUR-t küldünk.
                if (started) {
                    // HUR failures are swallowed so that the original exception still reaches
                    // run().
                    try { s.asyncCommand("HUR", fields()); } catch (Exception ignored) {}
                }
                // run() shows EcrException messages as they are and prefixes any other error.
                throw e;
            } finally {
                s.close();
            }
        });
    }

    /**
     * Sztornó nyugta: sztornó módban HUS fejléc az eredeti nyugta adataival, majd tételek
     * és fizetések; végül visszaváltás eladói módba.
     */
    @PluginMethod
    public void cancelReceipt(PluginCall call) {
        JSArray itemsArg = call.getArray("items");
        JSArray paymentsArg = call.getArray("payments");
        JSArray items = itemsArg != null ? itemsArg : new JSArray();
        JSArray payments = paymentsArg != null ? paymentsArg : new JSArray();
        double total = call.getDouble("total", 0.0);
        // The reason number defaults to 9 when the caller gives none.
        final int reasonNo = call.getInt("reasonNo", 9);
        final String origDate = call.getString("origDate", "");
        final String origUniqueNo = call.getString("origUniqueNo", "");
        final String origDailyRepNo = call.getString("origDailyRepNo", "");
        final String origReceiptNo = call.getString("origReceiptNo", "");
        // Buyer and address fields fall back to placeholders so that every HUS field is present.
        final String purchaserName = call.getString("purchaserName", "Vásárló");
        final String postalCode = call.getString("postalCode", "-");
        final String settlement = call.getString("settlement", "-");
        final String publicAreaName = call.getString("publicAreaName", "-");
        final String publicAreaType = call.getString("publicAreaType", "-");
        final String houseNo = call.getString("houseNo", "-");
        final String taxNo = call.getString("taxNo", "-");

        // Checked before any connection; null or anything other than exactly six digits is
        // rejected.
        if (origDate == null || !origDate.matches("\\d{6}")) {
            call.reject("Érvénytelen eredeti dátum (6 számjegy, ÉÉHHNN kell).");
            return;
        }
        // Null or blank receipt and closing numbers are rejected; origUniqueNo is not checked and
        // may be empty.
        if (origReceiptNo == null || origReceiptNo.trim().isEmpty()) {
            call.reject("Hiányzó eredeti nyugtaszám.");
            return;
        }
        if (origDailyRepNo == null || origDailyRepNo.trim().isEmpty()) {
            call.reject("Hiányzó eredeti napi zárás sorszám.");
            return;
        }

        run(call, () -> {
            Session s = new Session(host, port);
            boolean started = false;
            try {
                // Cancel mode is entered and awaited before the status check, as in printReceipt.
                s.enterCancelMode();
                s.waitExecuteOk();
                Map<String, String> st = s.command("HUc", fields());
                if (!"1".equals(st.get("B"))) throw new EcrException("A nap nincs megnyitva a pénztárgépen.");
                if ("1".equals(st.get("C"))) throw new EcrException("A pénztárgépen már van nyitott nyugta.");

                // LinkedHashMap keeps the A to L insertion order, so the fields go out in that
                // order.
                s.command("HUS", fields(
                        "A", String.valueOf(reasonNo), "B", origDate,
                        "C", origUniqueNo, "D", origDailyRepNo, "E", origReceiptNo,
                        "F", purchaserName, "G", postalCode, "H", settlement,
                        "I", publicAreaName, "J", publicAreaType, "K", houseNo, "L", taxNo));

                for (int i = 0, n = items.length(); i < n; i++) {
                    JSONObject it = items.getJSONObject(i);
                    String tax = it.optString("taxRate", "3");
                    String name = it.optString("name", "").trim();
                    if (name.length() > 40) name = name.substring(0, 40);
                    started = true;
                    // Item lines are formatted like printReceipt: name cut to 40 chars, price
                    // rounded, quantity with a three-decimal comma.
                    s.asyncCommand("HUM", fields("B", name, "C", tax,
                            "I", intStr(it.optDouble("price", 0)),
                            "Z", qtyStr(it.optDouble("qty", 1))));
                }
                for (int i = 0, n = payments.length(); i < n; i++) {
                    JSONObject p = payments.getJSONObject(i);
                    s.command("HUO", fields("A", String.valueOf(p.optInt("no", 1)),
                            "B", intStr(p.optDouble("amount", 0))));
                }
                s.command("HUP", fields("A", "0"));
                s.asyncCommand("HUQ", fields("A", intStr(total)));

                String receiptNo = "";
                try { Map<String, String> ser = s.command("SER", fields());
                    receiptNo = firstNonEmpty(ser.get("J"), ser.get("A"), ser.get("B"), ser.get("C")); }
                catch (Exception ignored) {}
                String apNumber = "";
                try { Map<String, String> fnr = s.command("FNR", fields());
                    apNumber = firstNonEmpty(fnr.get("B"), fnr.get("A")); }
                catch (Exception ignored) {}
                String zarasSzam = "";
                try { Map<String, String> rnr = s.command("RNR", fields());
                    zarasSzam = firstNonEmpty(rnr.get("A"), rnr.get("B")); }
                catch (Exception ignored) {}

                JSObject r = new JSObject();
                r.put("ok", true);
                r.put("receiptNo", receiptNo);
                r.put("apNumber", apNumber);
                r.put("zarasSzam", zarasSzam);
                return r;
            } catch (Exception e) {
                // HUR is sent only after at least one item was started, and its own failure is
                // swallowed.
                if (started) { try { s.asyncCommand("HUR", fields()); } catch (Exception ignored) {} }
                throw e;
            } finally {
                // Runs on success and on failure alike, returning the register to sale mode before
                // the socket closes; a failure here is swallowed so it cannot hide the result.
                try { s.enterSaleMode(); } catch (Exception ignored) {}
                s.close();
            }
        });
    }

    // ----- szálkezelés -------------------------------------------------------

    private interface Work { JSObject run() throws Exception; }

    private void run(PluginCall call, Work w) {
        // Checked on the calling thread so an unconfigured plugin rejects at once without starting
        // a thread.
        if (host == null || host.isEmpty()) {
            call.reject("A pénztárgép IP címe nincs beállítva (configure).");
            return;
        }
        // Each call gets its own thread, and concurrent calls each open their own Session socket.
        new Thread(() -> {
            try {
                call.resolve(w.run());
            } catch (EcrException ee) {
                // EcrException messages are already readable and pass through unchanged.
                call.reject(ee.getMessage());
            } catch (Exception e) {
                // Other errors get a prefix, with toString as a fallback when the message is null.
                call.reject("Pénztárgép hiba: "
                        + (e.getMessage() == null ? e.toString() : e.getMessage()));
            }
        }, "ecr-jota").start();
    }

    // ----- segédek -----------------------------------------------------------

    private static LinkedHashMap<String, String> fields(String... kv) {
        LinkedHashMap<String, String> m = new LinkedHashMap<>();
        // Pairs are read as key, value; an odd trailing key is dropped, e.g. fields("A","1","B")
        // gives {A=1}, and a repeated key keeps its first position with the last value.
        for (int i = 0; i + 1 < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }

    private static String intStr(double v) {
        // Math.round rounds halves toward positive infinity, e.g. 2.5 gives "3" and -2.5 gives
        // "-2".
        return String.valueOf(Math.round(v));
    }

    private static String qtyStr(double v) {
        // Locale.US fixes the decimal point before it becomes a comma, e.g. 2.0 gives "2,000".
        return String.format(Locale.US, "%.3f", v).replace('.', ',');
    }

    private static int intOf(String s, int dflt) {
        // A null or non-numeric string yields the default, e.g. " 12 " gives 12 and null gives
        // dflt.
        try { return Integer.parseInt(s.trim()); } catch (Exception e) { return dflt; }
    }

    private static String firstNonEmpty(String... a) {
        // Null and empty strings are both skipped; with no usable value the result is "".
        for (String s : a) if (s != null && !s.isEmpty()) return s;
        return "";
    }

    /** CRC-16/ARC (reflektált, poli 0x8005), 4 számjegyű nagybetűs hexa. */
    private static String crc16arc(byte[] data) {
        // Starts from 0 and shifts right with 0xA001, the bit-reversed form of 0x8005.
        int crc = 0;
        for (byte b : data) {
            crc ^= (b & 0xFF);
            for (int i = 0; i < 8; i++) {
                if ((crc & 1) != 0) crc = (crc >>> 1) ^ 0xA001;
                else crc = crc >>> 1;
            }
        }
        int v = crc & 0xFFFF;
        String h = Integer.toHexString(v).toUpperCase();
        while (h.length() < 4) h = "0" + h;
        return h;
    }

    /**
     * Marks errors whose message is meant for the user; run() passes it on without a prefix.
     */
    private static class EcrException extends Exception {
        EcrException(String m) { super(m); }
    }

    /** Hibakód → emberi üzenet. */
    private static String errText(String cmd, String code) {
        // A null code becomes "", which falls through to the generic message.
        String c = code == null ? "" : code.trim();
        // Only codes 1, 2, 5 and 6 get specific texts; any other code is quoted in the generic
        // message.
        if ("1".equals(c)) return "Ismeretlen parancs a pénztárgépen (" + cmd + ").";
        if ("2".equals(c)) return "Hiányzó mező a(z) " + cmd + " parancsban.";
        if ("5".equals(c)) return "Túl rövid mező a(z) " + cmd + " parancsban.";
        if ("6".equals(c)) return "Túl hosszú mező a(z) " + cmd + " parancsban.";
        return "A pénztárgép elutasította a(z) " + cmd + " parancsot (kód: " + c + ").";
    }

    /**
     * Egy TCP kapcsolat a pénztárgéppel. A keretek sorszámát 1-től számoljuk.
     */
    private static class Session {
        private final Socket sock;
        private final InputStream in;
        private final OutputStream out;
        /**
         * Every Session starts at 1, so sequence numbers restart on each new connection.
         */
        private int seq = 1; // 999999 után 1-re fordul

        /**
         * Connects at construction; a connect failure throws and run() reports it with its prefix.
         */
        Session(String host, int port) throws Exception {
            sock = new Socket();
            sock.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
            sock.setSoTimeout(READ_TIMEOUT_MS);
            in = sock.getInputStream();
            out = sock.getOutputStream();
        }

        void close() {
            // Each close has its own try so that one failure does not skip the others.
            try { in.close(); } catch (Exception ignored) {}
            try { out.close(); } catch (Exception ignored) {}
            try { sock.close(); } catch (Exception ignored) {}
        }

        /**
         * Kilépés: n-szer egy VKO billentyűjel-pár (C1, majd C2) rövid szünetekkel;
         * a hibákat elnyeli, a válaszokat nem vizsgálja.
         */
        private void escOut(int n) {
            // 0x1E separates the key code from the C1/C2 part inside the G value.
            String sep = String.valueOf((char) 0x1E);
            for (int i = 0; i < n; i++) {
                try {
                    // Each round sends the same D29 pair that also opens the cashReport sequence,
                    // and the replies are not read.
                    command("VKO", fields("G", "D29" + sep + "C1"));
                    Thread.sleep(90);
                    command("VKO", fields("G", "D29" + sep + "C2"));
                    Thread.sleep(180);
                } catch (Exception ignored) {}
            }
            // Each round sleeps 270 ms plus 300 ms at the end, e.g. n = 3 sleeps at least 1110 ms.
            try { Thread.sleep(300); } catch (Exception ignored) {}
        }

        /**
         * Módváltás (HUK). Ha a gép elutasítja, kilépés (escOut) után legfeljebb
         * 3 újrapróba; az első előtt 4, a többi előtt 6 kör.
         */
        private void enterMode(String mode, String nev) throws Exception {
            EcrException last = null;
            try {
                // The first attempt runs without escaping.
                command("HUK", fields("A", mode));
                return;
            } catch (EcrException e) {
                int attempt = 0;
                while (attempt < 3) {
                    // Escape rounds go 4, then 6, then 6, so at most 16 rounds over three retries.
                    escOut(attempt == 0 ? 4 : 6);
                    try {
                        command("HUK", fields("A", mode));
                        return;
                    } catch (EcrException e2) {
                        last = e2;
                        attempt++;
                    }
                }
            }
            // Rethrows the rejection from the last retry, so the caller sees the register's own
            // message.
            throw last != null ? last : new EcrException("Nem sikerült " + nev + " módra váltani.");
        }

        /** Eladói mód (HUK A=1). */
        private void enterSaleMode() throws Exception { enterMode("1", "eladó"); }

        /** Sztornó mód (HUK A=2). */
        private void enterCancelMode() throws Exception { enterMode("2", "sztornó"); }

        private String nextSeqId() {
            String id = String.valueOf(seq);
            // Returns the current number, then advances; 999999 is used once and the next call
            // gets "1".
            seq = seq < 999999 ? seq + 1 : 1;
            return id;
        }

        /**
         * Egy parancs elküldése, válasz beolvasása (STX ... CRC ETX).
         * Sikeres válasznál a mező-map jön vissza; hibánál (első mező: számkód)
         * EcrException, a kód emberi fordításával.
         */
        Map<String, String> command(String cmd, Map<String, String> fields) throws Exception {
            // The payload begins with the command code, e.g. "HUc".
            StringBuilder data = new StringBuilder(cmd);
            for (Map.Entry<String, String> e : fields.entrySet()) {
                // A mezőértékeket CP852-re kódoljuk.
                data.append((char) GS).append(e.getKey()).append(cp852(e.getValue()));
            }
            // A sequence number is used up even if the send then fails.
            String core = nextSeqId() + (char) FS + data;
            // E.g. seq 1 and HUc without fields give core "1", FS, "HUc", and the frame wraps it
            // as STX core CRC ETX.
            String frame = (char) STX + core + crc16arc(core.getBytes(WIRE)) + (char) ETX;
            byte[] outBytes = frame.getBytes(WIRE);
            Log.d(TAG, "TX " + cmd + " " + fields + "  -> " + hex(outBytes));
            out.write(outBytes);
            out.flush();

            String payload = readFramePayload();
            Log.d(TAG, "RX " + cmd + "  payload=[" + payload.replace((char) GS, '|') + "]"
                    + "  hex=" + hex(payload.getBytes(WIRE)));
            // A payload that is empty once the sequence and CRC are removed counts as success with
            // no fields.
            if (payload.isEmpty()) return new LinkedHashMap<>();
            if (payload.charAt(0) == GS) {
                // Sikeres válasz: minden darabka egy mező (kulcs = 1 betű + érték).
                Map<String, String> m = new LinkedHashMap<>();
                // The -1 limit keeps trailing empty parts, which are then skipped; as in probeEcr,
                // the first char is the key.
                for (String part : payload.substring(1).split("\\x1D", -1)) {
                    if (part.isEmpty()) continue;
                    m.put(part.substring(0, 1), part.length() > 1 ? part.substring(1) : "");
                }
                Log.d(TAG, "RX " + cmd + "  fields=" + m);
                return m;
            }
            // Hibaválasz: az ELSŐ mező a számkód (GS-ig).
            String code = payload;
            // gs == 0 was handled above, so gs > 0 means the code ends at the first GS; without a
            // GS the whole payload is the code.
            int gs = payload.indexOf(GS);
            if (gs > 0) code = payload.substring(0, gs);
            Log.w(TAG, "RX " + cmd + "  HIBA code=[" + code + "]");
            throw new EcrException(errText(cmd, code));
        }

        /** Parancs küldése, majd várakozás a végrehajtás befejezésére (HUX). */
        void asyncCommand(String cmd, Map<String, String> fields) throws Exception {
            // If command gets an error reply it throws before any HUX poll.
            command(cmd, fields);
            waitExecuteOk();
        }

        /**
         * HUX-lekérdezés, amíg az 'A' mező 0 nem lesz (legfeljebb ASYNC_MAX_MS ideig).
         * 735 esetén tovább kérdezünk; 20234 esetén HUa után újra; egyéb kód hiba.
         */
        void waitExecuteOk() throws Exception {
            long deadline = System.currentTimeMillis() + ASYNC_MAX_MS;
            String lastRaw = "";
            while (System.currentTimeMillis() < deadline) {
                // Each loop is one HUX round trip with A = "10"; there is no pause between polls
                // except the one below.
                Map<String, String> r = command("HUX", fields("A", "10"));
                lastRaw = r.toString();
                // A reply without field A waits 400 ms before the next poll.
                if (!r.containsKey("A")) {           // nincs értelmezhető válasz
                    Thread.sleep(400);
                    continue;
                }
                // A non-numeric A becomes -1 and so ends in the error branch.
                int err = intOf(r.get("A"), -1);
                Log.d(TAG, "HUX err=" + err + " (" + r + ")");
                if (err == 0) return;                // sikeres végrehajtás
                // Code 735 polls again at once.
                if (err == 735) continue;
                if (err == 20234) {
                    // Code 20234 sends HUa, then polls again; an error reply to HUa throws from
                    // command.
                    command("HUa", new LinkedHashMap<>());
                    continue;
                }
                // Any other code ends the wait, with field B appended as a description when
                // present.
                String desc = r.get("B");
                throw new EcrException("A pénztárgép nem hajtotta végre a műveletet ("
                        + err + (desc != null && !desc.isEmpty() ? ": " + desc : "") + ").");
            }
            // Only reached after 90 s of polling; the last reply map is included for diagnosis.
            throw new EcrException("A pénztárgép nem válaszolt időben (HUX). Utolsó válasz: "
                    + lastRaw);
        }

        /** STX...ETX blokk olvasása, sorszám-prefixtől és CRC-től megtisztítva. */
        private String readFramePayload() throws Exception {
            // Bytes before the first STX are discarded.
            List<Byte> buf = new ArrayList<>();
            boolean started = false;
            long deadline = System.currentTimeMillis() + READ_TIMEOUT_MS;
            while (System.currentTimeMillis() < deadline) {
                int b = in.read();
                // A closed stream is reported as an EcrException; a read timeout throws the
                // socket's own exception instead.
                if (b < 0) throw new EcrException("A pénztárgép lezárta a kapcsolatot.");
                if (!started) {
                    if (b == STX) started = true;
                    continue;
                }
                // ETX ends the frame and is not stored.
                if (b == ETX) break;
                buf.add((byte) b);
            }
            // An empty frame body is reported instead of being parsed.
            if (buf.isEmpty()) throw new EcrException("Üres válasz a pénztárgéptől.");
            byte[] raw = new byte[buf.size()];
            for (int i = 0; i < raw.length; i++) raw[i] = buf.get(i);
            Log.d(TAG, "RX raw (STX/ETX nélkül) = " + hex(raw));
            String s = new String(raw, WIRE);
            // Sorszám-prefix (…FS) leválasztása + utolsó 4 CRC-jel levágása.
            int fs = s.indexOf(FS);
            String afterSeq = fs >= 0 ? s.substring(fs + 1) : s;
            // The last four chars are dropped only when they are hex digits, as in probeEcr.
            if (afterSeq.length() >= 4
                    && afterSeq.substring(afterSeq.length() - 4).matches("[0-9A-Fa-f]{4}")) {
                afterSeq = afterSeq.substring(0, afterSeq.length() - 4);
            }
            return afterSeq;
        }
    }

}
