/*
 * Tracks one push-to-talk session. start opens the microphone at once and returns a request
 * number, and transmitting turns on only when acknowledge receives that same number. Every start
 * and stop takes a new number from sequence, so a late acknowledgement is ignored, e.g. one for
 * request 1 after stop has moved request to 2.
 */
package com.welvalin.intercom.windows;

final class PttState {
    private long sequence;
    private long request;
    private volatile boolean transmitting;
    private volatile boolean open;
    private boolean latched;
    private String source = "";
    private String target = "";

    long start(String channel, String userId, boolean channelCommand) {
        request = ++sequence;
        source = channel;
        target = userId;
        latched = channelCommand;
        transmitting = false;
        open = true;
        return request;
    }

    void acknowledge(long confirmedRequest) {
        if (confirmedRequest != request || source.isEmpty()) return;
        transmitting = true;
    }

    boolean release(String channel) {
        // A latched channel command ignores releases. Only stop() ends it. Idle, there is nothing
        // to release.
        if (latched || source.isEmpty() || !source.equals(channel)) return false;
        stop();
        return true;
    }

    void stop() {
        request = ++sequence;
        transmitting = false;
        open = false;
        latched = false;
        source = "";
        target = "";
    }

    boolean transmitting() { return transmitting; }
    boolean microphoneOpen() { return open; }
    boolean latched() { return latched; }
    String source() { return source; }
    String target() { return target; }
}
