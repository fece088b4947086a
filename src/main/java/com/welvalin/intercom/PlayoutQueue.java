/*
 * Buffers arriving 20 ms frames. add updates the gap estimates that target turns into a depth, and
 * poll holds playback until that depth is reached after running dry, or until as long as that
 * depth has passed.
 */
package com.welvalin.intercom;

import java.util.ArrayDeque;

// Fila de reprodução adaptativa: o alvo, em frames de 20 ms, acompanha o
// jitter, os picos de atraso recentes e o mínimo configurado.
public final class PlayoutQueue {
    public static final int MAX_FRAMES = 25;
    public static volatile int minimumMs;
    private final ArrayDeque<short[]> frames = new ArrayDeque<>();
    private boolean primed;
    private long firstArrival;
    private long last = -1;
    private double jitter = 10, spike;

    public void add(short[] frame, long now) {
        if (last >= 0) {
            long interval = now - last;
            // Jitter is a 1/16 running mean of how far gaps stray from 20 ms. The spike peak
            // decays with a 3 s time constant and jumps to gaps of 40 to 1500 ms, capped at 500.
            if (interval >= 0 && interval < 250) jitter += (Math.abs(interval - 20) - jitter) / 16;
            if (interval > 0) spike *= Math.exp(-Math.min(interval, 60_000) / 3000d);
            if (interval > 40 && interval < 1500) spike = Math.max(spike, Math.min(interval, 500));
        }
        last = now;
        if (frames.isEmpty()) firstArrival = now;
        while (frames.size() >= limit()) frames.removeFirst();
        frames.addLast(frame);
    }

    public int target() {
        // With the starting jitter of 10, (20 + 30) / 20 = 2.5 rounds up to 3 frames; the epsilon
        // stops exact multiples from rounding up.
        int automatic = (int) Math.ceil((20 + 3 * jitter) / 20 - 1e-9);
        int stall = (int) Math.ceil(spike / 20 - 1e-9);
        int chosen = (int) Math.ceil(Math.min(500, Math.max(0, minimumMs)) / 20d - 1e-9);
        return Math.min(MAX_FRAMES, Math.max(2, Math.max(automatic, Math.max(stall, chosen))));
    }

    public int limit() { return target() + 8; }

    public short[] poll(long now) {
        if (frames.isEmpty()) { primed = false; return null; }
        if (!primed) {
            if (frames.size() < target() && now - firstArrival < target() * 20L) return null;
            primed = true;
        }
        return frames.pollFirst();
    }
}
