/*
 * Checks PttState's rules on their own, with no session or network. An acknowledgement counts only
 * for the latest talk request, and release ends only a non-latched talk started from the same
 * source.
 */
package com.welvalin.intercom.windows;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PttStateTest {
    @Test void onlyTheCurrentRequestIsAcknowledged() {
        var ptt = new PttState();
        long old = ptt.start("main", "ptt:", false);
        long current = ptt.start("group:A", "group:A", false);
        // Acknowledging a request id that has been superseded leaves transmission off.
        ptt.acknowledge(old);
        assertFalse(ptt.transmitting());
        ptt.acknowledge(current);
        assertTrue(ptt.transmitting());
        ptt.stop();
        // After stop, a late acknowledgement of the last request does not reopen transmission.
        ptt.acknowledge(current);
        assertFalse(ptt.transmitting() || ptt.microphoneOpen());
    }

    @Test void releaseEndsOnlyAMomentaryTalkFromTheSameSource() {
        var ptt = new PttState();
        assertFalse(ptt.release(ptt.source()));
        ptt.start("main", "ptt:", false);
        assertFalse(ptt.release("group:A"));
        assertTrue(ptt.release("main"));
        ptt.start("main", "ptt:", true);
        // A latched talk ignores a release from its own source and keeps the microphone open.
        assertFalse(ptt.release("main"));
        assertTrue(ptt.microphoneOpen() && ptt.latched());
    }
}
