// Stand-in for the HTTPS bridge ("ponte") that carries Internet-mode logins and relay invites to
// the intercom server, for development and tests only. HTTPS and WebSocket serving come from
// okhttp's mockwebserver and okhttp-tls. It makes a certificate for localhost at start and writes
// it into a PKCS12 trust store, which the client is started with (javax.net.ssl.trustStore).
package com.welvalin.intercom.stubs;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import okio.ByteString;

import org.json.JSONObject;

public final class Bridge implements Closeable {
    public static final String TRUST_PASSWORD = "changeit";
    private final MockWebServer server = new MockWebServer();

    /**
     * Serves GET /info with the server's port and salt, and upgrades /client (Bearer token
     * required) and /client-login to a WebSocket piped to the server's login port.
     */
    public Bridge(int port, int loginPort, String salt, String token, Path trustStore) throws Exception {
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setCertificateEntry("bridge", certificate.certificate());
        Files.createDirectories(trustStore.toAbsolutePath().getParent());
        try (OutputStream out = Files.newOutputStream(trustStore)) { store.store(out, TRUST_PASSWORD.toCharArray()); }
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false);
        server.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest request) {
                switch (request.getRequestUrl().encodedPath()) {
                    case "/info":
                        return new MockResponse().setHeader("Content-Type", "application/json")
                            .setBody(new JSONObject().put("port", loginPort).put("salt", salt).toString());
                    case "/client":
                        if (!("Bearer " + token).equals(request.getHeader("Authorization")))
                            return new MockResponse().setResponseCode(401);
                        return new MockResponse().withWebSocketUpgrade(new Pipe(loginPort));
                    case "/client-login":
                        return new MockResponse().withWebSocketUpgrade(new Pipe(loginPort));
                    default:
                        return new MockResponse().setResponseCode(404);
                }
            }
        });
        server.start(port);
    }

    @Override public void close() throws IOException { server.close(); }

    /**
     * One WebSocket to one TCP connection to the server: binary messages carry the bytes both
     * ways, and either side closing closes the other.
     */
    private static final class Pipe extends WebSocketListener {
        private final int loginPort;
        private volatile Socket socket;

        Pipe(int loginPort) { this.loginPort = loginPort; }

        @Override public void onOpen(WebSocket ws, Response response) {
            try {
                socket = new Socket(InetAddress.getLoopbackAddress(), loginPort);
            } catch (IOException e) {
                ws.close(1011, "Central indisponível.");
                return;
            }
            ws.send(new JSONObject().put("type", "ready").toString());
            new Thread(() -> {
                byte[] buffer = new byte[16_384];
                try (InputStream in = socket.getInputStream()) {
                    for (int n; (n = in.read(buffer)) > 0;) ws.send(ByteString.of(buffer, 0, n));
                } catch (IOException ignored) { }
                ws.close(1000, null);
            }, "bridge-pipe").start();
        }

        @Override public void onMessage(WebSocket ws, ByteString bytes) {
            try { socket.getOutputStream().write(bytes.toByteArray()); } catch (IOException e) { ws.close(1011, null); }
        }

        @Override public void onClosing(WebSocket ws, int code, String reason) { ws.close(1000, null); shut(); }
        @Override public void onClosed(WebSocket ws, int code, String reason) { shut(); }
        @Override public void onFailure(WebSocket ws, Throwable t, Response response) { shut(); }

        private void shut() {
            try { if (socket != null) socket.close(); } catch (IOException ignored) { }
        }
    }
}
