/*
 * Converts 20 ms mono 16-bit little-endian frames between the local 48 kHz form and the wire.
 * negotiate picks a codec name from the server's welcome. Outgoing puts each frame into a message
 * as Opus ("opus") or as 24 kHz PCM ("audio"). Incoming turns either field back into a 1920-byte
 * 48 kHz frame. toLegacy and fromLegacy halve and double the rate, and sample reads one signed
 * sample for every path.
 */
package com.welvalin.intercom;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusDecoder;
import io.github.jaredmdobson.concentus.OpusEncoder;
import io.github.jaredmdobson.concentus.OpusException;

import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OpusCodec {
    /**
     * negotiate returns one of these three names. Outgoing builds a 48 kHz encoder for FULLBAND, a
     * 24 kHz one for SUPERWIDEBAND, and none for PCM.
     */
    public static final String SUPERWIDEBAND = "opus24", FULLBAND = "opus48", PCM = "pcm24";
    /**
     * PCM_BYTES is 960 samples, 20 ms at 48 kHz, and LEGACY_BYTES is 480 samples, 20 ms at 24 kHz.
     * MAX_PACKET is the largest Opus packet.
     */
    public static final int PCM_BYTES = 1920, LEGACY_BYTES = 960, MAX_PACKET = 1275;

    private OpusCodec() {}

    /**
     * A missing protocolVersion reads as 0 and missing codecs as an empty set, so both give PCM.
     * For example, version 6 listing both Opus names yields SUPERWIDEBAND, since FULLBAND needs
     * version 7.
     */
    public static String negotiate(JSONObject welcome) {
        int version = welcome.optInt("protocolVersion");
        Set<String> codecs = new HashSet<>();
        JSONArray c = welcome.optJSONArray("codecs");
        if (c != null) for (int i = 0; i < c.length(); i++) codecs.add(c.optString(i));
        if (version >= 7 && codecs.contains(FULLBAND)) return FULLBAND;
        return version >= 6 && codecs.contains(SUPERWIDEBAND) ? SUPERWIDEBAND : PCM;
    }

    /**
     * Output sample i is a 7-tap symmetric filter centred on input sample 2i, with indices clamped
     * at the edges. The taps sum to 1, so a constant signal passes unchanged. A 1920-byte frame
     * gives 480 samples, or 960 bytes; an odd sample count drops the last one.
     */
    public static byte[] toLegacy(byte[] pcm) {
        // Filtro passa-baixa antes da decimação por 2.
        int n = pcm.length / 2;
        byte[] out = new byte[(n / 2) * 2];
        double[] taps = {-0.0255, 0, 0.2755, 0.5, 0.2755, 0, -0.0255};
        for (int i = 0; i < n / 2; i++) {
            double sum = 0;
            for (int k = 0; k < taps.length; k++) if (taps[k] != 0) {
                int p = Math.min(Math.max(i * 2 + k - 3, 0), n - 1);
                sum += sample(pcm, p) * taps[k];
            }
            int v = (int) Math.max(-32768, Math.min(32767, Math.round(sum)));
            out[i * 2] = (byte) v;
            out[i * 2 + 1] = (byte) (v >> 8);
        }
        return out;
    }

    /**
     * Keeps each sample and inserts the integer mean of it and the next, so 100 and 200 give 100,
     * 150. The last sample pairs with itself, and 960 bytes become 1920.
     */
    public static byte[] fromLegacy(byte[] pcm) {
        int n = pcm.length / 2;
        byte[] out = new byte[n * 4];
        for (int i = 0; i < n; i++) {
            int a = sample(pcm, i), b = i + 1 < n ? sample(pcm, i + 1) : a, m = (a + b) / 2;
            out[i * 4] = (byte) a;
            out[i * 4 + 1] = (byte) (a >> 8);
            out[i * 4 + 2] = (byte) m;
            out[i * 4 + 3] = (byte) (m >> 8);
        }
        return out;
    }

    static int sample(byte[] pcm, int i) {
        return (short) ((pcm[i * 2] & 255) | (pcm[i * 2 + 1] << 8));
    }

    public static final class Encoder {
        private final OpusEncoder encoder;
        private final int frames;
        private final short[] samples;
        private final byte[] packet = new byte[MAX_PACKET];

        public Encoder() { this(48000); }

        public Encoder(int rate) {
            frames = rate / 50;
            samples = new short[frames];
            try {
                encoder = new OpusEncoder(rate, 1, OpusApplication.OPUS_APPLICATION_VOIP);
                encoder.setBitrate(rate >= 48000 ? 64000 : 32000);
                encoder.setComplexity(rate >= 48000 ? 8 : 5);
            } catch (OpusException e) { throw new IllegalStateException(e); }
        }

        public int frameBytes() { return frames * 2; }

        /**
         * Synchronized because samples and packet are reused across calls, which is also why the
         * result is a copy. A wrong-length frame, an encoder error or an empty packet gives null.
         */
        public synchronized byte[] encode(byte[] pcm) {
            if (pcm.length != frames * 2) return null;
            for (int i = 0; i < frames; i++) samples[i] = (short) sample(pcm, i);
            try {
                int n = encoder.encode(samples, 0, frames, packet, 0, MAX_PACKET);
                return n > 0 ? Arrays.copyOf(packet, n) : null;
            } catch (OpusException e) { return null; }
        }
    }

    public static final class Decoder {
        private final OpusDecoder decoder;
        private final short[] wide = new short[5760];

        public Decoder() {
            try { decoder = new OpusDecoder(48000, 1); }
            catch (OpusException e) { throw new IllegalStateException(e); }
        }

        /**
         * Decodes at 48 kHz whatever rate encoded the packet, and returns 1920 bytes: shorter
         * output is zero-padded and longer output keeps only its first 20 ms. Empty, oversized or
         * undecodable packets give null.
         */
        public synchronized byte[] decode(byte[] packet) {
            if (packet.length < 1 || packet.length > MAX_PACKET) return null;
            int n;
            try { n = decoder.decode(packet, 0, packet.length, wide, 0, wide.length, false); }
            catch (OpusException e) { return null; }
            if (n < 1) return null;
            byte[] pcm = new byte[PCM_BYTES];
            int frames = Math.min(PCM_BYTES / 2, n);
            for (int i = 0; i < frames; i++) {
                pcm[i * 2] = (byte) wide[i];
                pcm[i * 2 + 1] = (byte) (wide[i] >> 8);
            }
            return pcm;
        }
    }

    public static final class Outgoing {
        private final Encoder encoder;
        public final String codec;

        public Outgoing(String codec) {
            this.codec = codec;
            this.encoder = FULLBAND.equals(codec) ? new Encoder(48000)
                : SUPERWIDEBAND.equals(codec) ? new Encoder(24000) : null;
        }

        public boolean compressed() { return encoder != null; }

        /**
         * Returns null only for a wrong-length frame; otherwise it adds to m and returns m.
         * SUPERWIDEBAND halves the frame to fit its 480-sample encoder. PCM, or a failed encode,
         * falls back to 24 kHz PCM under "audio".
         */
        public JSONObject fill(JSONObject m, byte[] pcm) throws JSONException {
            if (pcm.length != PCM_BYTES) return null;
            if (encoder != null) {
                byte[] packet = encoder.encode(FULLBAND.equals(codec) ? pcm : toLegacy(pcm));
                if (packet != null) return m.put("opus", Base64.getEncoder().encodeToString(packet));
            }
            return m.put("audio", Base64.getEncoder().encodeToString(toLegacy(pcm)));
        }
    }

    public static final class Incoming {
        private final Map<String, Decoder> decoders = new HashMap<>();

        /**
         * A non-empty "audio" wins over "opus" and is accepted only at 1920 or 960 bytes, the
         * latter upsampled. Each "user" gets its own stateful Decoder so speakers' streams never
         * mix. Once 128 are held, Opus from a new speaker gives null, and invalid Base64 throws
         * IllegalArgumentException.
         */
        public synchronized byte[] pcm(JSONObject m) {
            String audio = m.optString("audio", "");
            String compressed = m.optString("opus", "");
            if (!audio.isEmpty()) {
                byte[] pcm = Base64.getDecoder().decode(audio);
                return pcm.length == PCM_BYTES ? pcm : pcm.length == LEGACY_BYTES ? fromLegacy(pcm) : null;
            }
            if (compressed.isEmpty()) return null;
            String speaker = m.optString("user", "");
            Decoder d = decoders.get(speaker);
            if (d == null) {
                if (decoders.size() >= 128) return null;
                decoders.put(speaker, d = new Decoder());
            }
            return d.decode(Base64.getDecoder().decode(compressed));
        }
    }
}
