package com.welvalin.intercom.windows;

import static org.junit.jupiter.api.Assertions.fail;

import com.welvalin.intercom.OpusCodec;
import com.welvalin.intercom.WireClient;
import com.welvalin.intercom.stubs.Central;

import java.io.InputStream;
import java.net.BindException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.swing.SwingUtilities;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Starts the server stand-in on its default port and drives sessions and WireClient peers
 * against it. Session state is read and changed on the Swing thread, as the app does.
 */
final class Fixture {
    static final String HOST = "localhost";
    static final int PORT = 49640;

    /** Waits while the ports are still held (a closing socket of the test or JVM before). */
    static Central central() throws Exception {
        // Retries every 250 ms while binding fails, for up to 70 s, after which the BindException
        // is rethrown; other failures are not retried.
        for (long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(70); ; Thread.sleep(250))
            try { return new Central(json("stubs/central.json"), PORT); }
            catch (BindException e) { if (System.nanoTime() > end) throw e; System.err.println("Central: " + e); }
    }

    /**
     * The path is resolved against the working directory, so the stub files are found only when
     * the tests run from the directory that holds stubs/.
     */
    static JSONObject json(String path) throws Exception { return new JSONObject(Files.readString(Path.of(path))); }

    /**
     * invokeAndWait blocks until r has run, and it cannot be called from the Swing thread itself.
     */
    static void edt(Runnable r) throws Exception { SwingUtilities.invokeAndWait(r); }

    static void await(BooleanSupplier condition) throws Exception {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(15);
        boolean[] ok = { false };
        while (true) {
            // The condition is evaluated on the Swing thread. The one-element array carries the
            // result out of the lambda, which cannot assign a local variable.
            edt(() -> ok[0] = condition.getAsBoolean());
            if (ok[0]) return;
            // fail throws, so the loop ends here once 15 s have passed.
            if (System.nanoTime() > end) fail("Condition not met in 15 s");
            Thread.sleep(20);
        }
    }

    static Session login(String user, String password) throws Exception {
        Session session = new Session();
        // false selects direct login to Central's port.
        edt(() -> session.login(user, password.toCharArray(), HOST, PORT, false));
        await(() -> session.connected);
        return session;
    }

    /**
     * A second client built from WireClient alone; what the server sends it is queued.
     */
    static final class Peer implements AutoCloseable {
        final WireClient wire;
        final BlockingQueue<JSONObject> inbox = new LinkedBlockingQueue<>();
        private volatile boolean sending;

        Peer(String user, String password, String... listen) throws Exception {
            var access = WireClient.password(user, password, HOST, PORT, false);
            wire = WireClient.open(access);
            wire.login(access);
            // The listen message goes out right after login so that the peer receives those
            // groups' audio.
            wire.send(Session.message("listen").put("groups", new JSONArray(listen)));
            Thread reader = new Thread(() -> {
                // Every message is queued until receive throws, and the exception ends the thread
                // quietly.
                try { while (true) inbox.add(wire.receive()); } catch (Exception ignored) { }
            });
            // The thread is a daemon, so a reader blocked in receive does not keep the JVM alive.
            reader.setDaemon(true);
            reader.start();
        }

        JSONObject next(String type) throws Exception {
            long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
            while (System.nanoTime() < end) {
                JSONObject m = inbox.poll(100, TimeUnit.MILLISECONDS);
                // Messages of other types are discarded while waiting, so later calls to next
                // never see them.
                if (m != null && m.optString("type").equals(type)) return m;
            }
            throw new AssertionError("No " + type + " message");
        }

        /**
         * Talks to a group and sends a 1 kHz tone, 20 ms a frame, until close.
         */
        void talk(String group) throws Exception {
            wire.send(Session.message("talk").put("groups", new JSONArray().put(group))
                .put("users", new JSONArray()).put("requestID", 1));
            // Audio starts only after the server acknowledges the talk request.
            next("ack");
            sending = true;
            var codec = new OpusCodec.Outgoing(OpusCodec.FULLBAND);
            byte[] pcm = new byte[OpusCodec.PCM_BYTES];
            // 960 samples at 48 kHz make 20 ms, and 1000 Hz fits exactly 20 cycles into them, so
            // resending the same frame keeps the tone continuous.
            for (int i = 0; i < 960; i++) {
                int v = (int) (8000 * Math.sin(2 * Math.PI * 1000 * i / 48000.0));
                pcm[i * 2] = (byte) v; pcm[i * 2 + 1] = (byte) (v >> 8);
            }
            Thread t = new Thread(() -> {
                try {
                    // next advances by a fixed 20 ms, so a sleep that overshoots in one round
                    // shortens the next round instead of adding up; a negative wait is clamped to
                    // 0.
                    for (long next = System.nanoTime(); sending; next += 20_000_000L) {
                        wire.send(codec.fill(Session.message("audio"), pcm));
                        Thread.sleep(Math.max(0, (next + 20_000_000L - System.nanoTime()) / 1_000_000));
                    }
                } catch (Exception ignored) { }
            });
            t.setDaemon(true);
            t.start();
        }

        /**
         * Clearing sending stops the talk thread at its next loop check.
         */
        @Override public void close() { sending = false; wire.close(); }
    }

    /**
     * RMS of what the client plays, read from the sound stand-in's speakers monitor for 500 ms
     * after a 300 ms settling time.
     */
    static double loudness() throws Exception {
        Process p = new ProcessBuilder("parec", "-d", "speakers.monitor", "--raw", "--format=s16le",
            "--rate=48000", "--channels=1").start();
        try (InputStream in = p.getInputStream()) {
            // Skips 0.3 s of 16-bit mono at 48 kHz, which is 28,800 bytes, then reads 0.5 s, which
            // is 48,000 bytes.
            in.readNBytes(2 * 48000 * 3 / 10);
            byte[] b = in.readNBytes(2 * 48000 / 2);
            double sum = 0;
            // The samples are little-endian: the low byte is masked to 0..255, the signed high
            // byte is shifted up, and the result is cast to short.
            for (int i = 0; i + 1 < b.length; i += 2) { double s = (short) ((b[i] & 255) | (b[i + 1] << 8)); sum += s * s; }
            return Math.sqrt(sum / (b.length / 2));
        } finally { p.destroy(); }
    }
}
