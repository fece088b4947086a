/*
 * Checks the jitter buffer's playout target, priming and size limit, feeding frames with explicit
 * arrival times in milliseconds instead of reading a clock. minimumMs is static, so it is reset
 * after each test.
 */
package com.welvalin.intercom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class PlayoutQueueTest {
    @AfterEach void reset() { PlayoutQueue.minimumMs = 0; }

    @Test void targetFollowsJitterSpikesAndTheMinimum() {
        var q = new PlayoutQueue();
        assertEquals(3, q.target());
        PlayoutQueue.minimumMs = 200;
        // 200 ms at 20 ms a frame is 10 frames, and 5000 ms is capped at MAX_FRAMES.
        assertEquals(10, q.target());
        PlayoutQueue.minimumMs = 5000;
        assertEquals(PlayoutQueue.MAX_FRAMES, q.target());
        PlayoutQueue.minimumMs = 0;
        q.add(new short[960], 0);
        q.add(new short[960], 300);
        // A 300 ms gap between arrivals raises the target to 15 frames, which is 300 / 20.
        assertEquals(15, q.target());
    }

    @Test void primingWaitsForTargetFramesOrTime() {
        var q = new PlayoutQueue();
        short[] first = new short[960];
        q.add(first, 0);
        q.add(new short[960], 20);
        assertNull(q.poll(40));
        // Priming releases by time at 60 ms even though only two frames are queued.
        assertSame(first, q.poll(60));
        q.poll(60);
        // Running dry re-arms priming.
        assertNull(q.poll(80));
        q.add(new short[960], 100);
        assertNull(q.poll(100));
    }

    @Test void limitDropsTheOldestFrames() {
        var q = new PlayoutQueue();
        short[][] frames = new short[20][960];
        // Steady 20 ms arrivals settle the jitter, so the target falls to its floor of 2.
        for (int i = 0; i < frames.length; i++) q.add(frames[i], i * 20L);
        assertEquals(10, q.limit());
        // Of the 20 frames only the newest 10 are kept, so the first poll yields frames[10].
        assertSame(frames[10], q.poll(1000));
    }
}
