/*
 * Checks WireClient's input checks and pure helpers: invite parsing and its JSON round trip, relay
 * base URL normalisation, per-user key derivation, and the length-prefixed frame format with its
 * 16,384-byte bound.
 */
package com.welvalin.intercom;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class WireClientTest {
    /**
     * A 32-byte key, which is the length Access.from accepts; a 16-byte key is refused below.
     */
    static final String KEY = Base64.getEncoder().encodeToString(new byte[32]);

    static JSONObject invite() { return new JSONObject().put("host", "h").put("port", 49640).put("user", "u").put("key", KEY); }

    @Test void accessFromChecksInvitesAndRoundTrips() throws Exception {
        var a = WireClient.Access.from(invite().put("relay", new JSONObject()
            .put("url", "https://bridge.test").put("token", "t").put("passwordLogin", true)));
        var back = WireClient.Access.from(a.json());
        // Serialising and then reparsing gives the same JSON, relay settings included.
        assertEquals(a.json().toString(), back.json().toString());
        assertEquals("https://bridge.test", back.relay);

        assertThrows(IOException.class, () -> WireClient.Access.from(invite().put("key", Base64.getEncoder().encodeToString(new byte[16]))));
        assertThrows(IOException.class, () -> WireClient.Access.from(invite().put("port", 0)));
        assertThrows(IOException.class, () -> WireClient.Access.from(invite().put("user", "")));
        // A relayURL that carries a path is refused, just as baseURL refuses one.
        assertThrows(IOException.class, () -> WireClient.Access.from(invite().put("relayURL", "https://bridge.test/path")));
        // Text that is not Base64 fails in the decoder with IllegalArgumentException, not
        // IOException.
        assertThrows(IllegalArgumentException.class, () -> WireClient.Access.from(invite().put("key", "%%%")));
    }

    @Test void baseURLTakesOnlyABareHttpsOrigin() throws Exception {
        // Spaces are trimmed, a wss scheme becomes https, and a bare host gets https. The default
        // port 443 is left out, while 8443 is kept.
        assertEquals("https://bridge.test/", WireClient.baseURL(" wss://bridge.test ", 443).toString());
        assertEquals("https://bridge.test:8443/", WireClient.baseURL("bridge.test", 8443).toString());
        // Plain http, user info, a path, a query or a fragment each make the URL more than an
        // origin, and each one throws.
        for (String bad : new String[] { "http://bridge.test", "https://u:p@bridge.test", "https://bridge.test/x", "https://bridge.test/?a=1", "https://bridge.test/#f" })
            assertThrows(IOException.class, () -> WireClient.baseURL(bad, 443), bad);
    }

    @Test void deriveGivesA32ByteKeyPerUser() throws Exception {
        String salt = Base64.getEncoder().encodeToString(new byte[32]);
        String key = WireClient.derive("senha", "ana", salt);
        assertEquals(32, Base64.getDecoder().decode(key).length);
        // The same password, user and salt always give the same key. Changing only the user
        // changes the key, so users who share a password still get distinct keys.
        assertEquals(key, WireClient.derive("senha", "ana", salt));
        assertNotEquals(key, WireClient.derive("senha", "bruno", salt));
        // A 16-byte salt, an empty password and a 1025-character password are each refused.
        assertThrows(IOException.class, () -> WireClient.derive("senha", "ana", Base64.getEncoder().encodeToString(new byte[16])));
        assertThrows(IOException.class, () -> WireClient.derive("", "ana", salt));
        assertThrows(IOException.class, () -> WireClient.derive("x".repeat(1025), "ana", salt));
    }

    @Test void framesAreBounded() throws Exception {
        var m = new JSONObject().put("type", "ping");
        // A message survives encode followed by decode unchanged.
        assertEquals(m.toString(), WireClient.decode(new DataInputStream(new ByteArrayInputStream(WireClient.encode(m)))).toString());
        assertThrows(IOException.class, () -> WireClient.encode(new JSONObject().put("x", "y".repeat(16_384))));
        for (int n : new int[] { 0, 16_385 }) {
            // Only a 4-byte big-endian length header is supplied; lengths 0 and 16,385 are both
            // refused.
            byte[] header = { (byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n };
            assertThrows(IOException.class, () -> WireClient.decode(new DataInputStream(new ByteArrayInputStream(header))));
        }
        // A stream of exactly the limit is read back in full, and one byte more throws.
        assertArrayEquals(new byte[8], WireClient.readBounded(new ByteArrayInputStream(new byte[8]), 8));
        assertThrows(IOException.class, () -> WireClient.readBounded(new ByteArrayInputStream(new byte[9]), 8));
    }
}
