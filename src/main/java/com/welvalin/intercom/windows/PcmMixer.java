/*
 * Keeps one playout queue per user id and mixes them into single 960-sample blocks for the speaker
 * thread. offer scales an incoming 16-bit block and queues it with a millisecond timestamp. next
 * polls each queue at the current time, sums whatever is ready, applies output gain and clips. All
 * three methods share the map under the object's lock.
 */
package com.welvalin.intercom.windows;

import com.welvalin.intercom.OpusCodec;
import com.welvalin.intercom.PlayoutQueue;

import java.util.HashMap;
import java.util.Map;

final class PcmMixer {
    private final Map<String, PlayoutQueue> sources = new HashMap<>();

    static int clip(double value) { return (int) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, value)); }

    synchronized void offer(String userId, byte[] pcm, double dB) {
        if (pcm.length != OpusCodec.PCM_BYTES || !Double.isFinite(dB)) return;
        // At most 80 distinct sources are kept; blocks from further new users are dropped.
        if (!sources.containsKey(userId) && sources.size() >= 80) return;
        // -60 dB or lower mutes; gain is capped at +24 dB, about 15.8×.
        var values = new short[960]; double gain = dB <= -60 ? 0 : Math.pow(10, Math.min(24, dB) / 20);
        for (int i = 0; i < values.length; i++) values[i] = (short) clip((short) ((pcm[i * 2] & 255) | (pcm[i * 2 + 1] << 8)) * gain);
        sources.computeIfAbsent(userId, ignored -> new PlayoutQueue()).add(values, System.nanoTime() / 1_000_000);
    }

    synchronized byte[] next(double outputDB) {
        var mixed = new int[960]; long now = System.nanoTime() / 1_000_000;
        // Sums in int, so even 80 full-scale sources cannot overflow before clipping; a null poll
        // adds nothing.
        for (var playout : sources.values()) { var audio = playout.poll(now); if (audio != null) for (int i = 0; i < 960; i++) mixed[i] += audio[i]; }
        // Output gain mutes at -60 dB or lower and is capped at +12 dB, about 4×.
        var pcm = new byte[OpusCodec.PCM_BYTES]; double gain = outputDB <= -60 ? 0 : Math.pow(10, Math.min(12, outputDB) / 20);
        for (int i = 0; i < mixed.length; i++) { int value = clip(mixed[i] * gain); pcm[i * 2] = (byte) value; pcm[i * 2 + 1] = (byte) (value >> 8); }
        return pcm;
    }

    synchronized void clear() { sources.clear(); }
}
