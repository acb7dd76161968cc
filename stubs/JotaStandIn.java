// Stand-in for a Jota cash register on TCP (not the real device): it speaks the frame protocol of
// EcrJotaPlugin.Session and keeps the register's day, receipt and counter state.
// Alone: java stubs/JotaStandIn.java PORT
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs a TCP server that emulates a cash register's frame protocol. A daemon thread accepts
 * connections and gives each one its own thread, which gathers the bytes between STX and ETX.
 * answer() checks the CRC-16 trailer and splits the GS fields, keyed by their first character.
 * execute() changes the shared synchronized state and builds the reply, which repeats the
 * request's sequence and FS prefix with a new CRC. A day opens with HUY in mode 1. A receipt opens
 * with a HUM item or a HUS header in mode 2. HUO adds payments, and HUQ closes the receipt once
 * its total matches the items and the payments cover it. Commands that go through run() reply OK
 * even when refused, and HUX then reports the stored refusal.
 */
public final class JotaStandIn implements AutoCloseable {
    private static final char STX = 0x02, ETX = 0x03, FS = 0x1C, GS = 0x1D;
    private static final Charset WIRE = Charset.forName("ISO-8859-1");
    private static final Charset CP852 = Charset.forName("IBM852");
    /** Error codes: unknown command, missing field, too short, too long, refused in this state. */
    private static final int UNKNOWN = 1, MISSING = 2, SHORT = 5, LONG = 6, STATE = 9;

    private final ServerSocket server;
    /** Every command the register got, as "CMD {key=value, ...}", values decoded from CP852. */
    public final List<String> received = new ArrayList<>();
    private final String apNumber = "A29400001";
    private int mode = 1, receiptNo, closureNo;
    private boolean dayOpen, receiptOpen;
    private long itemsTotal, paid;
    private int lastCode;
    private String lastText = "";

    public JotaStandIn(int port) throws Exception {
        server = new ServerSocket(port);
        Thread t = new Thread(this::accept, "jota-stand-in");
        t.setDaemon(true);
        t.start();
    }

    public static void main(String[] args) throws Exception {
        new JotaStandIn(Integer.parseInt(args[0]));
        System.out.println("Jota stand-in listening on port " + args[0]);
        Thread.currentThread().join();
    }

    @Override public void close() throws Exception { server.close(); }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                new Thread(() -> serve(s), "jota-conn").start();
            } catch (Exception e) { return; }
        }
    }

    private void serve(Socket s) {
        try (s; InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
            ByteArrayOutputStream frame = null;
            for (int b; (b = in.read()) >= 0; ) {
                if (b == STX) frame = new ByteArrayOutputStream();
                else if (b == ETX && frame != null) {
                    String core = new String(frame.toByteArray(), WIRE);
                    frame = null;
                    String reply = answer(core);
                    if (reply != null) { out.write(reply.getBytes(WIRE)); out.flush(); }
                } else if (frame != null) frame.write(b);
            }
        } catch (Exception ignored) {}
    }

    /** One frame's core (seq FS data CRC) in, the whole reply frame out; null for a bad CRC. */
    private String answer(String core) {
        if (core.length() < 4) return null;
        String body = core.substring(0, core.length() - 4);
        int fs = body.indexOf(FS);
        if (fs < 0 || !crc(body).equals(core.substring(core.length() - 4))) return null;
        String[] parts = body.substring(fs + 1).split(String.valueOf(GS), -1);
        Map<String, String> fields = new LinkedHashMap<>();
        for (int i = 1; i < parts.length; i++) {
            if (parts[i].isEmpty()) continue;
            fields.put(parts[i].substring(0, 1), new String(parts[i].substring(1).getBytes(WIRE), CP852));
        }
        String reply = body.substring(0, fs + 1) + execute(parts[0], fields);
        return STX + reply + crc(reply) + ETX;
    }

    /** Runs one command on the register's state; the reply payload (GS fields, or code GS). */
    public synchronized String execute(String cmd, Map<String, String> f) {
        received.add(cmd + " " + f);
        switch (cmd) {
            case "HUc": return ok("A", mode, "B", dayOpen ? 1 : 0, "C", receiptOpen ? 1 : 0);
            case "HUX": return lastCode == 0 ? ok("A", 0) : ok("A", lastCode, "B", lastText);
            case "HUa": case "VKO": return ok();
            case "SER": return ok("J", receiptNo);
            case "FNR": return ok("B", apNumber);
            case "RNR": return ok("A", closureNo);
            case "HUO":
                if (!f.containsKey("A") || !f.containsKey("B")) return err(MISSING);
                if (!receiptOpen) return err(STATE);
                paid += Long.parseLong(f.get("B"));
                return ok();
            case "HUP": return receiptOpen ? ok() : err(STATE);
            case "HUS":
                for (String k : new String[] {"A", "B", "D", "E"}) if (!f.containsKey(k)) return err(MISSING);
                if (mode != 2 || !dayOpen || receiptOpen) return err(STATE);
                openReceipt();
                return ok();
            case "HUK": return run(f, new String[] {"A"}, () -> {
                if (receiptOpen && !f.get("A").equals(String.valueOf(mode))) return "Nyitott nyugta mellett nem valthato mod";
                mode = Integer.parseInt(f.get("A"));
                return null;
            });
            case "HUY": return run(f, new String[0], () -> {
                if (mode != 1 || dayOpen) return "A nap nem nyithato meg";
                dayOpen = true;
                return null;
            });
            case "HUb": return run(f, new String[0], () -> {
                if (!dayOpen || receiptOpen) return "A nap nem zarhato";
                dayOpen = false;
                closureNo++;
                return null;
            });
            case "HUW": return run(f, new String[] {"C", "E"}, () -> {
                if (!dayOpen || receiptOpen || mode != 1) return "Befizetes nem lehetseges";
                return Long.parseLong(f.get("E")) > 0 ? null : "Ervenytelen osszeg";
            });
            case "HUM":
                if (f.containsKey("B") && f.get("B").isEmpty()) return refuse(SHORT);
                if (f.containsKey("B") && f.get("B").length() > 40) return refuse(LONG);
                return run(f, new String[] {"B", "C", "I", "Z"}, () -> {
                    if (!dayOpen) return "A nap nincs nyitva";
                    if (!receiptOpen) { if (mode == 2) return "Nincs sztorno fejlec"; openReceipt(); }
                    itemsTotal += Math.round(Long.parseLong(f.get("I")) * Double.parseDouble(f.get("Z").replace(',', '.')));
                    return null;
                });
            case "HUQ": return run(f, new String[] {"A"}, () -> {
                if (!receiptOpen) return "Nincs nyitott nyugta";
                if (Long.parseLong(f.get("A")) != itemsTotal) return "A vegosszeg elter a tetelek osszegetol";
                if (paid < itemsTotal) return "A fizetes nem fedezi a vegosszeget";
                receiptOpen = false;
                receiptNo++;
                return null;
            });
            case "HUR": return run(f, new String[0], () -> {
                if (!receiptOpen) return "Nincs nyitott nyugta";
                receiptOpen = false;
                return null;
            });
            default: return err(UNKNOWN);
        }
    }

    private void openReceipt() {
        receiptOpen = true;
        itemsTotal = 0;
        paid = 0;
    }

    private interface Step { String run(); }

    /** A state-changing command: accepted at once when its fields are there; HUX tells the outcome. */
    private String run(Map<String, String> f, String[] required, Step step) {
        for (String k : required) if (!f.containsKey(k)) return refuse(MISSING);
        String refused = step.run();
        lastCode = refused == null ? 0 : STATE;
        lastText = refused == null ? "" : refused;
        return ok();
    }

    private String refuse(int code) {
        lastCode = code;
        lastText = "";
        return err(code);
    }

    private static String ok(Object... kv) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i + 1 < kv.length; i += 2) s.append(GS).append(kv[i]).append(kv[i + 1]);
        return s.length() == 0 ? String.valueOf(GS) : s.toString();
    }

    private static String err(int code) { return code + String.valueOf(GS); }

    /** CRC-16/ARC over the frame's bytes, 4 uppercase hex digits. */
    private static String crc(String s) {
        int crc = 0;
        for (byte b : s.getBytes(WIRE)) {
            crc ^= b & 0xFF;
            for (int i = 0; i < 8; i++) crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
        }
        return String.format("%04X", crc);
    }
}
