/*
 * Exposes a Capacitor plugin that sends one CR-terminated text frame to a serial device file and
 * can optionally read back a reply. available reports whether the chosen device path exists and is
 * writable. send checks the payload, then on a background thread configures the line with stty,
 * writes the frame, and, if a reply is expected, starts a daemon reader thread. The sender and
 * reader share a buffer, a lock and a finished flag. The sender waits until the reader stops, the
 * buffer ends in CR, or the deadline passes, then closes the input stream and decodes what
 * arrived.
 */
package hu.sysaro.kassza;

import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * Capacitor-bridge a SAM4s pénztárgéphez soros porton át; a kereteket CR zárja.
 */
@CapacitorPlugin(name = "Sam4s")
public class Sam4sPlugin extends Plugin {

  private static final String TAG = "Sam4s";
  private static final String DEFAULT_DEVICE = "/dev/ttyS3";
  /**
   * Used when the call omits timeoutMs; send raises any value below 500 ms to 500.
   */
  private static final int DEFAULT_TIMEOUT_MS = 6000;
  private static final byte CR = 0x0D;
  /**
   * Only outgoing frames are encoded with this charset; replies are decoded by decodeLatin2
   * instead.
   */
  private static final Charset WIRE = Charset.forName("ISO-8859-2");

  @PluginMethod
  public void available(PluginCall call) {
    String dev = devOf(call);
    File f = new File(dev);
    JSObject r = new JSObject();
    r.put("available", f.exists() && f.canWrite());
    r.put("device", dev);
    r.put("writable", f.canWrite());
    call.resolve(r);
  }

  @PluginMethod
  public void send(PluginCall call) {
    String dev = devOf(call);
    String payload = call.getString("payload", "");
    // When false, no input stream is opened and the result has an empty response with timedOut
    // false.
    boolean expectResponse = call.getBoolean("expectResponse", true);
    int timeoutMs = call.getInt("timeoutMs", DEFAULT_TIMEOUT_MS);

    if (payload == null || payload.isEmpty()) {
      call.reject("Üres PTG-keret.");
      return;
    }

    // The plugin method returns at once; the call is resolved or rejected later from this thread.
    new Thread(() -> {
      FileInputStream fis = null;
      FileOutputStream fos = null;
      try {
        File f = new File(dev);
        if (!f.exists()) throw new Sam4sException("A soros port nem található: " + dev);
        if (!f.canWrite()) throw new Sam4sException(
            "A soros port nem írható: " + dev + " — ellenőrizd, hogy a pénztárgép az RJ9 (soros) portra van kötve.");

        // Vonal-beállítás: 9600/8N1, nincs echo, raw mód, nincs flow control.
        configureLine(dev);

        // The input stream is opened before the frame is written, so the device is already open
        // for reading when a reply arrives.
        if (expectResponse) fis = new FileInputStream(f);
        fos = new FileOutputStream(f);

        // Keret + CR.
        byte[] body = payload.getBytes(WIRE);
        // For example, payload "AB" gives a 2-byte body and a 3-byte tx whose last byte is 0x0D.
        byte[] tx = new byte[body.length + 1];
        System.arraycopy(body, 0, tx, 0, body.length);
        tx[tx.length - 1] = CR;

        // Backslashes are doubled only in the log text; the bytes sent are unchanged.
        Log.d(TAG, "TX [" + payload.replace("\\", "\\\\") + "] (" + tx.length + " B) -> " + dev);
        fos.write(tx);
        fos.flush();

        String resp = "";
        boolean timedOut = false;

        if (expectResponse) {
          final FileInputStream rfis = fis;
          final ByteArrayOutputStream rx = new ByteArrayOutputStream();
          final Object lock = new Object();
          // A one-element array lets the reader lambda set the flag; it is read and written only
          // under lock.
          final boolean[] finished = {false};

          Thread reader = new Thread(() -> {
            byte[] buf = new byte[512];
            try {
              while (true) {
                int n;
                try {
                  n = rfis.read(buf);
                } catch (Exception e) {
                  // Any read failure ends the loop, including the one caused when the sender
                  // closes the stream after its deadline.
                  break;
                }
                // Üres olvasásnál (pl. lejárt "time" érték) újra próbálkozunk.
                if (n <= 0) continue;
                synchronized (lock) { rx.write(buf, 0, n); }
                if (endsWithCr(rx)) break;
              }
            } finally {
              // Setting the flag and notifying wakes the sender at once instead of at its next 200
              // ms check.
              synchronized (lock) { finished[0] = true; lock.notifyAll(); }
            }
          }, "sam4s-read");
          reader.setDaemon(true);
          reader.start();

          // For example, timeoutMs 100 gives a 500 ms deadline, and the default gives 6000 ms.
          long deadline = System.currentTimeMillis() + Math.max(500, timeoutMs);
          synchronized (lock) {
            while (!finished[0] && System.currentTimeMillis() < deadline) {
              long wait = deadline - System.currentTimeMillis();
              // The wait is capped at 200 ms so the deadline and buffer are rechecked even without
              // a notify.
              if (wait > 0) lock.wait(Math.min(wait, 200));
              if (rx.size() > 0 && endsWithCr(rx)) break;
            }
          }
          // Closing the stream unblocks a pending read; fis is nulled so the outer finally does
          // not close it again.
          try { rfis.close(); } catch (Exception ignored) {}
          fis = null;
          // The join is bounded, and because the reader is a daemon, a stuck read cannot keep the
          // process alive.
          try { reader.join(300); } catch (Exception ignored) {}

          byte[] raw;
          synchronized (lock) { raw = rx.toByteArray(); }
          // CR and LF are removed anywhere in the text, not just at the end, before trimming.
          resp = decodeLatin2(raw).replace("\r", "").replace("\n", "").trim();
          // A reply made only of whitespace counts as timed out, while a partial reply without CR
          // does not.
          timedOut = resp.isEmpty();
          Log.d(TAG, "RX [" + resp + "] timedOut=" + timedOut);
        }

        JSObject res = new JSObject();
        res.put("ok", true);
        res.put("response", resp);
        res.put("raw", resp);
        res.put("timedOut", timedOut);
        res.put("device", dev);
        call.resolve(res);

      } catch (Sam4sException e) {
        call.reject(e.getMessage());
      } catch (Exception e) {
        call.reject("Sam4s hiba: " + (e.getMessage() == null ? e.toString() : e.getMessage()));
      } finally {
        try { if (fos != null) fos.close(); } catch (Exception ignored) {}
        try { if (fis != null) fis.close(); } catch (Exception ignored) {}
      }
    }, "sam4s-send").start();
  }

  /**
   * For example, " /dev/ttyUSB0 " becomes "/dev/ttyUSB0", while "ttyS1" or a blank value falls
   * back to DEFAULT_DEVICE.
   */
  private String devOf(PluginCall call) {
    String d = call.getString("device", DEFAULT_DEVICE);
    if (d == null || d.trim().isEmpty()) d = DEFAULT_DEVICE;
    d = d.trim();
    if (!d.startsWith("/dev/")) return DEFAULT_DEVICE;
    return d;
  }

  /** A soros vonal beállítása stty-vel; az első sikeres változatnál megáll. */
  private void configureLine(String dev) {
    // Több stty-változatot is kipróbálunk, a legrészletesebbtől a legegyszerűbbig.
    String[][] tries = new String[][]{
        {"stty", "-F", dev, "9600", "cs8", "-cstopb", "-parenb", "raw",
            "-echo", "-echoe", "-echok", "-echoctl", "-echoke",
            "-icrnl", "-inlcr", "-ixon", "-ixoff", "-opost", "-onlcr", "-hupcl",
            "min", "0", "time", "5"},
        {"/system/bin/stty", "-F", dev, "9600", "raw", "-echo", "-icrnl", "-ixon", "-hupcl"},
        {"stty", "-F", dev, "9600", "raw", "-echo", "-hupcl"},
    };
    // A non-zero exit code or an exception moves on to the next variant; if none succeeds, send
    // still continues with the current line settings.
    for (String[] cmd : tries) {
      try {
        Process p = Runtime.getRuntime().exec(cmd);
        int rc = p.waitFor();
        if (rc == 0) {
          Log.d(TAG, "stty OK: " + Arrays.toString(cmd));
          return;
        }
      } catch (Exception e) {
        Log.w(TAG, "stty próba nem sikerült: " + e.getMessage());
      }
    }
    Log.w(TAG, "stty nem futott le — a vonal alap-beállításával próbálkozunk (jellemzően 9600).");
  }

  /**
   * The listed bytes map to Hungarian accented letters; any other byte becomes the char with the
   * same code, so 0xD5 gives 'Ő' rather than the Latin-1 character.
   */
  private static String decodeLatin2(byte[] b) {
    StringBuilder sb = new StringBuilder(b.length);
    for (byte v : b) {
      int u = v & 0xFF;
      char c;
      switch (u) {
        case 0xC1: c = 'Á'; break; case 0xC9: c = 'É'; break;
        case 0xCD: c = 'Í'; break; case 0xD3: c = 'Ó'; break;
        case 0xD6: c = 'Ö'; break; case 0xDC: c = 'Ü'; break;
        case 0xDB: c = 'Ű'; break; case 0xD5: c = 'Ő'; break;
        case 0xFA: c = 'ú'; break; case 0xE9: c = 'é'; break;
        case 0xF3: c = 'ó'; break; case 0xF6: c = 'ö'; break;
        case 0xFC: c = 'ü'; break; case 0xED: c = 'í'; break;
        case 0xE1: c = 'á'; break; case 0xFB: c = 'ű'; break;
        case 0xF5: c = 'ő'; break; case 0xDA: c = 'Ú'; break;
        default:  c = (char) u;
      }
      sb.append(c);
    }
    return sb.toString();
  }

  /**
   * The method scans backwards past LF, space and tab. For example, "OK\r\n" returns true, while
   * "OK" and an empty buffer return false.
   */
  private static boolean endsWithCr(ByteArrayOutputStream os) {
    byte[] a = os.toByteArray();
    for (int i = a.length - 1; i >= 0; i--) {
      byte bb = a[i];
      if (bb == 0x0A || bb == 0x20 || bb == 0x09) continue;
      return bb == CR;
    }
    return false;
  }

  /**
   * Its message reaches reject unchanged, whereas other exceptions get the "Sam4s hiba: " prefix.
   */
  private static class Sam4sException extends Exception {
    Sam4sException(String m) { super(m); }
  }
}
