package com.welvalin.intercom.windows;

import static com.welvalin.intercom.windows.Fixture.await;
import static com.welvalin.intercom.windows.Fixture.edt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welvalin.intercom.WireClient;
import com.welvalin.intercom.stubs.Central;

import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SessionTest {
    Central central;
    Session session;

    @BeforeEach void start() throws Exception { central = Fixture.central(); }

    @AfterEach void stop() throws Exception {
        if (session != null) edt(session::close);
        central.close();
    }

    @Test void passwordLoginShowsPermissionsAndWrongPasswordIsRefused() throws Exception {
        session = Fixture.login("ana", "ana-2026");
        assertEquals(Set.of("Producao", "Cameras", "Tecnica"), session.permissions.keySet());
        // The user list names the other accounts, not the one logged in.
        assertEquals(List.of("bruno", "camera1"), session.users);
        assertEquals(Set.of("Producao", "Cameras", "Tecnica"), session.listening);
        assertTrue(session.can("Cameras", "talk") && !session.can("Tecnica", "talk"));

        try (Session refused = new Session()) {
            edt(() -> refused.login("ana", "errada".toCharArray(), Fixture.HOST, Fixture.PORT, false));
            // A wrong password shows up as a status containing bad_record_mac, a TLS record
            // integrity failure, and the session stays disconnected.
            await(() -> refused.status.contains("bad_record_mac"));
            assertFalse(refused.connected);
        }
    }

    @Test void inviteConnects() throws Exception {
        session = new Session();
        var invite = WireClient.Access.from(Fixture.json("stubs/invite.json"));
        edt(() -> session.imported(invite));
        await(() -> session.connected);
        // The invite logs in as camera1, whose permissions allow talking to Cameras.
        assertEquals("camera1", session.user);
        assertTrue(session.can("Cameras", "talk"));
    }

    @Test void talkReachesAPeerWithTheTxLevel() throws Exception {
        session = Fixture.login("ana", "ana-2026");
        try (var bruno = new Fixture.Peer("bruno", "bruno-2026", "Producao")) {
            // A -6 tx level on Producao is carried in the channelGains of each audio message.
            edt(() -> session.channelLevel("Producao", "tx", -6));
            edt(() -> session.press("group", "Producao", "group:Producao", false));
            await(() -> session.ptt.transmitting());
            JSONObject audio = bruno.next("audio");
            assertEquals("ana", audio.getString("user"));
            assertEquals("Producao", audio.getJSONArray("groups").getString(0));
            // Group talk is marked as not direct, and its audio travels in the opus field.
            assertFalse(audio.getBoolean("directAudio"));
            assertEquals(-6, audio.getJSONObject("channelGains").getDouble("Producao"));
            assertTrue(audio.has("opus"));

            edt(() -> session.release("group:Producao"));
            // A release from the same source closes the microphone at once, with no wait for the
            // server.
            assertFalse(session.ptt.microphoneOpen());
        }
    }

    @Test void listenMixesAPeerAtTheGroupAndOutputLevelsAndSurvivesAnAudioRestart() throws Exception {
        session = Fixture.login("ana", "ana-2026");
        try (var bruno = new Fixture.Peer("bruno", "bruno-2026")) {
            // The heartbeat's ping ack brings the online list.
            await(() -> session.online.contains("bruno"));
            bruno.talk("Producao");
            await(() -> session.speaking("bruno"));
            // loudness samples the speaker monitor, and an RMS above 2000 means the peer's tone is
            // audible.
            assertTrue(Fixture.loudness() > 2000);

            edt(() -> session.channelLevel("Producao", "rx", -60));
            // At -60 dB on the receive channel, the same tone drops below 100.
            assertTrue(Fixture.loudness() < 100);

            edt(() -> { session.channelLevel("Producao", "rx", 0); session.master("volume", -60); });
            assertTrue(Fixture.loudness() < 100);
            // Restarting audio keeps the connection, and playback comes back at full level.
            edt(() -> { session.master("volume", 0); session.restartAudio(); });
            assertTrue(session.connected);
            assertTrue(Fixture.loudness() > 2000);
        }
    }

    @Test void serverPushesUpdateTheSession() throws Exception {
        session = Fixture.login("ana", "ana-2026");
        central.operator("tally ana program");
        await(() -> session.tally.equals("program"));

        int revision = session.profileRevision;
        edt(() -> session.press("group", "Producao", "group:Producao", false));
        await(() -> session.ptt.transmitting());
        central.operator("perm ana Producao talk off");
        central.operator("perm ana Tecnica listen off");
        // Each perm command raises profileRevision by one, so two commands give revision + 2.
        await(() -> session.profileRevision == revision + 2);
        // Losing talk permission on the group being talked to closes the microphone, and losing
        // listen permission takes Tecnica out of listening.
        assertFalse(session.ptt.microphoneOpen());
        assertFalse(session.listening.contains("Tecnica"));

        // true latches the talk, so only the operator's stop ends it.
        edt(() -> session.press("group", "Cameras", "group:Cameras", true));
        await(() -> session.ptt.transmitting() && session.ptt.latched());
        central.operator("stop ana");
        await(() -> !session.ptt.latched());
        assertEquals("Transmissão encerrada por ADM.", session.status);

        // The server refuses a target the session still has selected.
        edt(() -> { session.selectedGroups.add("Producao"); session.press("ptt", "", "main", false); });
        await(() -> session.status.startsWith("Comando recusado"));
        assertFalse(session.ptt.microphoneOpen());
    }

    @Test void droppedSessionRetriesOnlyWithAutoConnect() throws Exception {
        session = Fixture.login("ana", "ana-2026");
        session.prefs.putBoolean("auto", true);
        central.operator("drop ana Manutenção");
        await(() -> !session.connected);
        // With auto-connect on, the drop reason is followed by a notice of a retry in 2 s, and the
        // session then reconnects.
        assertEquals("Manutenção Nova tentativa em 2 s.", session.status);
        await(() -> session.connected);

        session.prefs.putBoolean("auto", false);
        central.operator("drop ana Manutenção");
        await(() -> !session.connected);
        assertEquals("Manutenção", session.status);
        // With auto-connect off, the reason is shown on its own and the session stops wanting a
        // connection.
        assertFalse(session.wanted);
        session.prefs.putBoolean("auto", true);
    }
}
