/*
 * Connects to the central over TLS 1.2 with a pre-shared key and exchanges JSON messages, each
 * prefixed by a 4-byte length. Access holds the connection details. They come from an invite, or
 * from password, which fetches a salt and port and derives the key with PBKDF2. open carries TLS
 * over a direct TCP socket or through Relay, which tunnels the bytes as WebSocket binary messages.
 * login sends the first message and reads the welcome; send and receive then exchange messages
 * until close drops the carrier.
 */
package com.welvalin.intercom;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.bouncycastle.tls.BasicTlsPSKIdentity;
import org.bouncycastle.tls.CipherSuite;
import org.bouncycastle.tls.PSKTlsClient;
import org.bouncycastle.tls.ProtocolVersion;
import org.bouncycastle.tls.TlsClientProtocol;
import org.bouncycastle.tls.crypto.impl.bc.BcTlsCrypto;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Cliente do protocolo da central, versão 7.
public final class WireClient implements Closeable {
    public static final class Access {
        public String host, user, key, relay = "", token = "";
        public int port;
        public boolean passwordLogin;

        public JSONObject json() throws JSONException {
            return new JSONObject().put("host", host).put("port", port).put("user", user)
                .put("key", key).put("passwordLogin", passwordLogin).put("relayURL", relay).put("token", token);
        }

        /**
         * Reads either a nested "relay" object, which may also set passwordLogin, or the flat
         * relayURL and token keys that json writes, so from(json()) round-trips. The key must be
         * Base64 of exactly 32 bytes, and invalid Base64 throws IllegalArgumentException. A relay
         * address is passed through baseURL only for its exception.
         */
        public static Access from(JSONObject o) throws Exception {
            Access a = new Access();
            a.host = o.getString("host");
            a.port = o.getInt("port");
            a.user = o.getString("user");
            a.key = o.getString("key");
            a.passwordLogin = o.optBoolean("passwordLogin");
            JSONObject r = o.optJSONObject("relay");
            if (r != null) {
                a.relay = r.getString("url");
                a.token = r.optString("token");
                a.passwordLogin |= r.optBoolean("passwordLogin");
            } else {
                a.relay = o.optString("relayURL");
                a.token = o.optString("token");
            }
            if (a.user.isEmpty() || a.user.getBytes(StandardCharsets.UTF_8).length > 128
                || a.host.isEmpty() || a.port < 1 || a.port > 65535
                || Base64.getDecoder().decode(a.key).length != 32)
                throw new IOException("Convite inválido.");
            if (!a.relay.isEmpty()) baseURL(a.relay, 443);
            return a;
        }
    }

    /**
     * One client shared by the info request and each relay WebSocket.
     */
    private static final OkHttpClient HTTP = new OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS).readTimeout(15, TimeUnit.SECONDS)
        .callTimeout(20, TimeUnit.SECONDS).build();

    private final Closeable carrier;
    private final TlsClientProtocol tls;
    private final DataInputStream in;
    private final DataOutputStream out;

    private WireClient(Closeable carrier, TlsClientProtocol tls) {
        this.carrier = carrier;
        this.tls = tls;
        in = new DataInputStream(tls.getInputStream());
        out = new DataOutputStream(tls.getOutputStream());
    }

    /**
     * Accepts a bare host or an https or wss address and returns an https URL. A bare host gets
     * the https scheme and root path, and wss is rewritten. Credentials, a path other than the
     * root, a query or a fragment are refused. A port of 443 keeps whatever port the text gave;
     * any other port replaces it.
     */
    static HttpUrl baseURL(String raw, int port) throws IOException {
        raw = raw.trim().replaceFirst("^wss://", "https://");
        if (!raw.contains("://")) raw = "https://" + raw;
        HttpUrl url = HttpUrl.parse(raw);
        if (url == null || !url.isHttps() || !url.username().isEmpty() || !url.password().isEmpty()
            || !url.encodedPath().equals("/") || url.query() != null || url.fragment() != null)
            throw new IOException("Informe somente o endereço HTTPS da ponte, sem caminho ou credenciais.");
        return port == 443 ? url : url.newBuilder().port(port).build();
    }

    /**
     * The salt is the server's 32-byte salt followed by the fixed prefix and the user name, so one
     * password yields different keys for different users. 600,000 rounds of PBKDF2-HMAC-SHA256
     * give 256 bits, the 32 bytes Access.from requires. The spec's password copy is wiped even
     * when derivation fails.
     */
    public static String derive(String password, String user, String salt) throws Exception {
        byte[] base = Base64.getDecoder().decode(salt);
        byte[] suffix = ("FTTV-password-v1:" + user).getBytes(StandardCharsets.UTF_8);
        if (base.length != 32 || password.isEmpty()
            || password.getBytes(StandardCharsets.UTF_8).length > 1024)
            throw new IOException("Senha ou dados da central inválidos.");
        byte[] combined = Arrays.copyOf(base, base.length + suffix.length);
        System.arraycopy(suffix, 0, combined, base.length, suffix.length);
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), combined, 600_000, 256);
        try {
            return Base64.getEncoder().encodeToString(SecretKeyFactory
                .getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded());
        } finally {
            spec.clearPassword();
        }
    }

    /**
     * Over the internet it GETs the relay's info path; locally it reads what arrives on port + 2
     * until the server closes. Both replies are capped at 8 KiB. The reply's port and salt
     * complete the Access, and the json/from round trip then applies the invite checks.
     */
    public static Access password(String user, String password, String host, int port,
                                  boolean internet) throws Exception {
        Access a = new Access();
        a.user = user.trim();
        a.host = host.trim();
        a.passwordLogin = true;
        if (a.user.isEmpty() || a.user.getBytes(StandardCharsets.UTF_8).length > 128)
            throw new IOException("Informe o usuário cadastrado no Server.");

        JSONObject info;
        if (internet) {
            HttpUrl base = baseURL(host, port);
            a.relay = base.toString();
            try (Response response = HTTP.newCall(new Request.Builder()
                .url(base.newBuilder().addPathSegment("info").build()).build()).execute()) {
                if (!response.isSuccessful() || response.body() == null)
                    throw new IOException("Ponte indisponível. Confira se o acesso pela internet está ativo no Server.");
                try (InputStream input = response.body().byteStream()) {
                    info = new JSONObject(new String(readBounded(input, 8192), StandardCharsets.UTF_8));
                }
            }
        } else {
            // Capped at 65533 so that port + 2 stays a valid port.
            if (port < 1 || port > 65533) throw new IOException("Porta local inválida.");
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(a.host, port + 2), 8000);
                socket.setSoTimeout(8000);
                info = new JSONObject(new String(readBounded(socket.getInputStream(), 8192),
                    StandardCharsets.UTF_8));
            }
        }
        a.port = info.getInt("port");
        a.key = derive(password, a.user, info.getString("salt"));
        return Access.from(a.json());
    }

    /**
     * Reads to end of stream and fails as soon as the total would pass max, so exactly max bytes
     * is still accepted.
     */
    public static byte[] readBounded(InputStream in, int max) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[2048];
        int n;
        while ((n = in.read(buf)) != -1) {
            if (b.size() + n > max) throw new IOException("Resposta maior que o permitido.");
            b.write(buf, 0, n);
        }
        return b.toByteArray();
    }

    /**
     * A direct link connects with an 8 s connect timeout and a 30 s read timeout, while a relay
     * link takes its streams from Relay. Either way, a failed handshake closes the carrier before
     * rethrowing.
     */
    public static WireClient open(Access a) throws Exception {
        Closeable carrier;
        InputStream input;
        OutputStream output;
        if (a.relay.isEmpty()) {
            Socket socket = new Socket();
            try {
                socket.connect(new InetSocketAddress(a.host, a.port), 8000);
                socket.setSoTimeout(30_000);
                socket.setTcpNoDelay(true);
            } catch (Exception e) {
                socket.close();
                throw e;
            }
            carrier = socket;
            input = socket.getInputStream();
            output = socket.getOutputStream();
        } else {
            Relay relay = new Relay(a);
            carrier = relay;
            input = relay.input;
            output = relay.output;
        }
        try {
            TlsClientProtocol protocol = new TlsClientProtocol(input, output);
            // Password logins send the user name behind a fixed prefix. The PSK is the decoded
            // 32-byte key, so a mismatched key fails the handshake.
            String identity = (a.passwordLogin ? "__fttv_password__" : "") + a.user;
            protocol.connect(new PSKTlsClient(new BcTlsCrypto(new SecureRandom()),
                new BasicTlsPSKIdentity(identity.getBytes(StandardCharsets.UTF_8),
                Base64.getDecoder().decode(a.key))) {
                @Override protected ProtocolVersion[] getSupportedVersions() {
                    return new ProtocolVersion[] { ProtocolVersion.TLSv12 };
                }
                @Override protected int[] getSupportedCipherSuites() {
                    return new int[] { CipherSuite.TLS_PSK_WITH_AES_128_GCM_SHA256 };
                }
            });
            return new WireClient(carrier, protocol);
        } catch (Exception e) {
            carrier.close();
            throw e;
        }
    }

    /**
     * Offers protocol 7 with both Opus names, the fields OpusCodec.negotiate reads back from the
     * reply. Any reply other than welcome becomes an IOException carrying its error text.
     */
    public JSONObject login(Access a) throws Exception {
        send(new JSONObject().put("type", "login").put("user", a.user).put("key", a.key)
            .put("passwordLogin", a.passwordLogin).put("protocolVersion", 7)
            .put("codecs", new JSONArray().put(OpusCodec.FULLBAND).put(OpusCodec.SUPERWIDEBAND)));
        JSONObject welcome = receive();
        if (!welcome.optString("type").equals("welcome"))
            throw new IOException(welcome.optString("error", "Acesso recusado."));
        return welcome;
    }

    /**
     * A frame is a big-endian 4-byte length followed by UTF-8 JSON of 1 to 16384 bytes; decode
     * enforces the same bounds on the way in.
     */
    public static byte[] encode(JSONObject json) throws Exception {
        byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
        if (body.length < 1 || body.length > 16_384) throw new IOException("Mensagem inválida.");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream stream = new DataOutputStream(bytes);
        stream.writeInt(body.length);
        stream.write(body);
        return bytes.toByteArray();
    }

    /**
     * Synchronized so writes from several threads never interleave inside the TLS stream.
     */
    public synchronized void send(JSONObject json) throws Exception {
        out.write(encode(json));
        out.flush();
    }

    /**
     * readFully blocks until the whole body arrives and throws EOFException if the stream ends
     * first.
     */
    public static JSONObject decode(DataInputStream in) throws Exception {
        int n = in.readInt();
        if (n < 1 || n > 16_384) throw new IOException("Mensagem inválida da central.");
        byte[] bytes = new byte[n];
        in.readFully(bytes);
        return new JSONObject(new String(bytes, StandardCharsets.UTF_8));
    }

    public JSONObject receive() throws Exception { return decode(in); }

    /**
     * Closing the carrier ends the socket or relay beneath TLS; failures are ignored.
     */
    @Override public void close() {
        try { carrier.close(); } catch (Exception ignored) {}
    }

    /**
     * Adapts an OkHttp WebSocket to the byte streams TLS needs. Binary messages queue in chunks
     * for input, and each output write goes out as one binary message. The constructor blocks
     * until the relay's "ready" text arrives. Handlers record an error message where they have
     * one, then call close, and the reader throws that message.
     */
    private static final class Relay extends WebSocketListener implements Closeable {
        private final ArrayBlockingQueue<byte[]> chunks = new ArrayBlockingQueue<>(2048);
        private final CountDownLatch ready = new CountDownLatch(1);
        private volatile boolean closed;
        private volatile String error = "Conexão com a ponte encerrada.";
        private WebSocket ws;

        private final InputStream input = new InputStream() {
            byte[] chunk = new byte[0];
            int pos;

            @Override public int read() throws IOException {
                byte[] one = new byte[1];
                return read(one, 0, 1) < 0 ? -1 : one[0] & 255;
            }

            @Override public int read(byte[] bytes, int off, int len) throws IOException {
                if (len == 0) return 0;
                // Loops because close offers an empty chunk. Taking it wakes a blocked reader, and
                // the loop then sees closed and throws the recorded error. Thirty seconds without
                // data also fails.
                while (pos >= chunk.length) {
                    if (closed) throw new IOException(error);
                    try {
                        chunk = chunks.poll(30, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        throw new IOException(e);
                    }
                    if (chunk == null) throw new IOException("Tempo de resposta da ponte excedido.");
                    pos = 0;
                }
                int n = Math.min(len, chunk.length - pos);
                System.arraycopy(chunk, pos, bytes, off, n);
                pos += n;
                return n;
            }
        };

        private final OutputStream output = new OutputStream() {
            @Override public void write(int n) throws IOException { write(new byte[] { (byte) n }); }
            @Override public void write(byte[] bytes, int off, int len) throws IOException {
                // Refuses writes once closed or while more than 256 KiB waits to be sent, so a
                // stalled relay surfaces as an IOException.
                if (closed || ws.queueSize() > 262_144 || !ws.send(ByteString.of(bytes, off, len)))
                    throw new IOException("Ponte congestionada ou desconectada.");
            }
        };

        Relay(Access a) throws Exception {
            HttpUrl url = baseURL(a.relay, 443).newBuilder()
                .addPathSegment(a.passwordLogin ? "client-login" : "client").build();
            Request request = new Request.Builder().url(url).header("Authorization", "Bearer " + a.token).build();
            ws = HTTP.newWebSocket(request, this);
            // A timeout or a close before "ready" both throw the generic message, unless a handler
            // recorded another.
            if (!ready.await(15, TimeUnit.SECONDS) || closed) {
                close();
                throw new IOException(error);
            }
        }

        /**
         * Any text other than ready ends the connection, including text that arrives after ready.
         */
        @Override public void onMessage(WebSocket ws, String value) {
            try {
                if (new JSONObject(value).optString("type").equals("ready")) { ready.countDown(); return; }
            } catch (Exception ignored) {}
            error = "Resposta inválida da ponte.";
            close();
        }

        @Override public void onMessage(WebSocket ws, ByteString bytes) {
            // A chunk over 64 KiB or a full 2048-entry queue closes the relay, since offer never
            // waits for room.
            if (bytes.size() > 65_536 || !chunks.offer(bytes.toByteArray())) {
                error = "Ponte congestionada.";
                close();
            }
        }

        @Override public void onFailure(WebSocket ws, Throwable t, Response response) {
            // Only the exception's class name is kept for display.
            error = "Falha na ponte: " + t.getClass().getSimpleName();
            close();
        }

        @Override public void onClosed(WebSocket ws, int code, String reason) { close(); }
        @Override public void onClosing(WebSocket ws, int code, String reason) { close(); }

        /**
         * Sets closed before waking anything, so woken waiters see it. It releases the
         * constructor's wait, swaps any queued data for an empty chunk to wake the reader, and
         * cancel drops the connection at once.
         */
        @Override public void close() {
            closed = true;
            ready.countDown();
            chunks.clear();
            chunks.offer(new byte[0]);
            if (ws != null) ws.cancel();
        }
    }
}
