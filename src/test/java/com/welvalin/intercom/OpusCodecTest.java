/*
 * Checks the audio format layer. It covers codec negotiation from a peer's protocol version and
 * codec list, resampling between the full and legacy PCM frame sizes, and encode/decode round
 * trips through the Outgoing and Incoming message helpers. The test audio is a synthetic 440 Hz
 * tone, and quality is judged only by whether the RMS level stays close to the source.
 */
package com.welvalin.intercom;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class OpusCodecTest {
    /**
     * Builds a mono, 16-bit little-endian frame of a 440 Hz sine at 48 kHz with a peak of 8000.
     * The offset continues the phase, so a frame starting at f*960 joins smoothly onto the frame
     * before it.
     */
    static byte[] tone(int samples, int offset) {
        byte[] pcm = new byte[samples * 2];
        for (int i = 0; i < samples; i++) {
            int v = (int) (8000 * Math.sin(2 * Math.PI * 440 * (i + offset) / 48000.0));
            pcm[i * 2] = (byte) v; pcm[i * 2 + 1] = (byte) (v >> 8);
        }
        return pcm;
    }

    static double rms(byte[] pcm) {
        double sum = 0;
        // Sums the squared samples read through OpusCodec.sample, then divides by the sample
        // count, which is half the byte length.
        for (int i = 0; i < pcm.length / 2; i++) sum += Math.pow(OpusCodec.sample(pcm, i), 2);
        return Math.sqrt(sum / (pcm.length / 2));
    }

    static String negotiate(int version, String... codecs) {
        return OpusCodec.negotiate(new JSONObject().put("protocolVersion", version).put("codecs", new JSONArray(codecs)));
    }

    @Test void negotiatePicksTheBestSharedFormat() {
        assertEquals(OpusCodec.FULLBAND, negotiate(7, "opus48", "opus24"));
        assertEquals(OpusCodec.SUPERWIDEBAND, negotiate(7, "opus24"));
        // Version 7 with both Opus rates picks the 48 kHz format. Version 6 falls back to the 24
        // kHz format even when opus48 is offered, version 5 gets PCM, and a missing codec list
        // also gives PCM.
        assertEquals(OpusCodec.SUPERWIDEBAND, negotiate(6, "opus48", "opus24"));
        assertEquals(OpusCodec.PCM, negotiate(5, "opus48", "opus24"));
        assertEquals(OpusCodec.PCM, OpusCodec.negotiate(new JSONObject().put("protocolVersion", 7)));
    }

    @Test void legacyResamplingKeepsLevelAndLength() {
        byte[] constant = new byte[OpusCodec.PCM_BYTES];
        // A constant signal of 1000 has to come out of toLegacy still at 1000 in all 480 legacy
        // samples.
        for (int i = 0; i < constant.length; i += 2) { constant[i] = (byte) 1000; constant[i + 1] = (byte) (1000 >> 8); }
        byte[] legacy = OpusCodec.toLegacy(constant);
        assertEquals(OpusCodec.LEGACY_BYTES, legacy.length);
        for (int i = 0; i < 480; i++) assertEquals(1000, OpusCodec.sample(legacy, i));
        // fromLegacy doubles the sample count: samples 0 and 100 become 0, 50, 100, 100, which is
        // a midpoint between neighbours followed by a repeat of the last sample.
        assertArrayEquals(new byte[] { 0, 0, 50, 0, 100, 0, 100, 0 }, OpusCodec.fromLegacy(new byte[] { 0, 0, 100, 0 }));
    }

    @Test void outgoingAndIncomingRoundTripEachFormat() {
        for (String codec : new String[] { OpusCodec.FULLBAND, OpusCodec.SUPERWIDEBAND, OpusCodec.PCM }) {
            var out = new OpusCodec.Outgoing(codec);
            var in = new OpusCodec.Incoming();
            // A 10-byte buffer, shorter than a frame, gives null instead of a message.
            assertNull(out.fill(new JSONObject(), new byte[10]));
            byte[] last = null;
            // Only the last of ten consecutive frames is checked, after the codec has had the
            // earlier frames to settle.
            for (int f = 0; f < 10; f++) last = in.pcm(out.fill(new JSONObject().put("user", "u"), tone(960, f * 960)));
            assertEquals(OpusCodec.PCM_BYTES, last.length, codec);
            assertTrue(Math.abs(rms(last) - rms(tone(960, 0))) < 1500, codec + " " + rms(last));
            // compressed() is true for both Opus formats and false for PCM.
            assertEquals(!codec.equals(OpusCodec.PCM), out.compressed());
        }
        var fullband = new OpusCodec.Encoder();
        assertNull(fullband.encode(new byte[OpusCodec.LEGACY_BYTES]));
        assertNull(new OpusCodec.Decoder().decode(new byte[0]));
    }

    @Test void incomingPrefersAudioAndBoundsSizesAndSpeakers() {
        var in = new OpusCodec.Incoming();
        String opus = Base64.getEncoder().encodeToString(new OpusCodec.Encoder().encode(tone(960, 0)));
        String audio = Base64.getEncoder().encodeToString(new byte[OpusCodec.PCM_BYTES]);
        // When both fields are present the silent audio wins, so the level is exactly 0 rather
        // than the tone's level.
        assertEquals(0, rms(in.pcm(new JSONObject().put("audio", audio).put("opus", opus))));
        // Legacy-size audio is widened to a full frame, while a 100-byte payload matches neither
        // size and is dropped.
        assertEquals(OpusCodec.PCM_BYTES, in.pcm(new JSONObject().put("audio", Base64.getEncoder().encodeToString(new byte[OpusCodec.LEGACY_BYTES]))).length);
        assertNull(in.pcm(new JSONObject().put("audio", Base64.getEncoder().encodeToString(new byte[100]))));
        assertNull(in.pcm(new JSONObject()));
        // 128 distinct speakers are accepted and a 129th is refused, but a speaker already seen
        // (u1) still decodes.
        for (int i = 0; i < 128; i++) assertNotNull(in.pcm(new JSONObject().put("user", "u" + i).put("opus", opus)));
        assertNull(in.pcm(new JSONObject().put("user", "u128").put("opus", opus)));
        assertFalse(in.pcm(new JSONObject().put("user", "u1").put("opus", opus)) == null);
    }
}
