package com.welvalin.intercom.windows;

import static com.welvalin.intercom.windows.Fixture.await;
import static com.welvalin.intercom.windows.Fixture.edt;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.welvalin.intercom.WireClient;
import com.welvalin.intercom.stubs.Bridge;
import com.welvalin.intercom.stubs.Central;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Internet mode and relay invites through the bridge stand-in. The client trusts the bridge's
 * certificate through the trust-store settings it is started with; this class runs in a JVM of
 * its own, so they are set before WireClient builds its HTTP client.
 */
class BridgeTest {
    static final int PORT = 49644;
    static Central central;
    static Bridge bridge;
    Session session = new Session();

    @BeforeAll static void start() throws Exception {
        central = Fixture.central();
        Path trust = Path.of("target", "test-truststore.p12");
        // The bridge is given Central's port and salt, the relay token from the same
        // stubs/central.json that Central reads, and the trust-store path that the client is
        // pointed at next.
        bridge = new Bridge(PORT, central.port, central.salt, Fixture.json("stubs/central.json").getString("relayToken"), trust);
        System.setProperty("javax.net.ssl.trustStore", trust.toString());
        System.setProperty("javax.net.ssl.trustStorePassword", Bridge.TRUST_PASSWORD);
    }

    @AfterAll static void stop() throws Exception { bridge.close(); central.close(); }

    @AfterEach void close() throws Exception { edt(session::close); }

    @Test void internetPasswordLoginTalksThroughTheBridge() throws Exception {
        // The final true selects internet mode, so this login goes to the bridge's port rather
        // than Central's.
        edt(() -> session.login("ana", "ana-2026".toCharArray(), "localhost", PORT, true));
        await(() -> session.connected);
        edt(() -> session.press("group", "Cameras", "group:Cameras", false));
        await(() -> session.ptt.transmitting());
    }

    @Test void relayInviteNeedsTheBridgeToken() throws Exception {
        var invite = Fixture.json("stubs/invite-relay.json");
        var access = WireClient.Access.from(invite);
        edt(() -> session.imported(access));
        await(() -> session.connected);
        assertEquals("camera1", session.user);

        // Auto-connect is off so that the refused bridge login ends the session instead of
        // retrying; it is switched back on at the end.
        session.prefs.putBoolean("auto", false);
        invite.getJSONObject("relay").put("token", "wrong");
        var wrong = WireClient.Access.from(invite);
        edt(() -> session.imported(wrong));
        // wanted turning false marks the session as given up, and the status then names the
        // failure.
        await(() -> !session.wanted);
        assertEquals("Falha na ponte: ProtocolException", session.status);
        session.prefs.putBoolean("auto", true);
    }
}
