// Stand-in for a SAM4S cash register on a serial line (not the real device): it reads CR-terminated
// ISO-8859-2 frames and answers each with one CR-terminated ISO-8859-2 line that acknowledges what it got.
// socat makes the line: socat PTY,link=/dev/ttySAM4S,raw,echo=0 EXEC:"java stubs/Sam4sStandIn.java"
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

public final class Sam4sStandIn implements Runnable {
    private static final Charset LATIN2 = Charset.forName("ISO-8859-2");

    private final InputStream line;
    private final OutputStream reply;
    /** How many frames have arrived. */
    public volatile int frames;
    /** A silent register takes frames and answers none. */
    public volatile boolean silent;

    public Sam4sStandIn(InputStream line, OutputStream reply) {
        this.line = line;
        this.reply = reply;
    }

    public static void main(String[] args) {
        new Sam4sStandIn(System.in, System.out).run();
    }

    @Override public void run() {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        try {
            for (int b; (b = line.read()) >= 0; ) {
                if (b != '\r') { frame.write(b); continue; }
                String got = new String(frame.toByteArray(), LATIN2);
                frame.reset();
                frames++;
                if (silent) continue;
                reply.write(("OK " + frames + " " + got + "\r").getBytes(LATIN2));
                reply.flush();
            }
        } catch (Exception ignored) {}
    }
}
