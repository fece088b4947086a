// Stand-in for the intercom server ("central"), for development and tests only; it is not shipped
// with the client. It speaks the client's protocol as WireClient and Session use it: the info port
// (P+2), TLS 1.2 PSK on the login port P, login/welcome, ping, listen, levels, talk/stop and audio
// relayed between connected clients. Users, groups and permissions come from stubs/central.json.
// Operator lines on standard input push server events: see USAGE.
package com.welvalin.intercom.stubs;

import com.welvalin.intercom.WireClient;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.bouncycastle.tls.CipherSuite;
import org.bouncycastle.tls.PSKTlsServer;
import org.bouncycastle.tls.ProtocolVersion;
import org.bouncycastle.tls.TlsPSKIdentityManager;
import org.bouncycastle.tls.TlsServerProtocol;
import org.bouncycastle.tls.crypto.impl.bc.BcTlsCrypto;
import org.json.JSONArray;
import org.json.JSONObject;

public final class Central implements Closeable {
    public static final String USAGE = "tally USER program|preview|off · perm USER GROUP listen|talk on|off"
        + " · stop USER · drop USER MESSAGE";
    // WireClient.open puts this before the user name of a password login's PSK identity.
    static final String PASSWORD_IDENTITY = "__fttv_password__";

    public final int port;
    public final String salt;
    private final JSONObject config;
    private final ServerSocket login, info;
    private final Map<String, byte[]> derived = new ConcurrentHashMap<>();
    private final Map<String, String> tallies = new ConcurrentHashMap<>();
    private final Set<Client> clients = ConcurrentHashMap.newKeySet();

    public Central(JSONObject config, int port) throws IOException {
        this.config = config;
        this.port = port;
        byte[] random = new byte[32];
        new SecureRandom().nextBytes(random);
        salt = Base64.getEncoder().encodeToString(random);
        login = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        try { info = new ServerSocket(port + 2, 50, InetAddress.getLoopbackAddress()); }
        catch (IOException e) { login.close(); throw e; }
        accept(info, socket -> {
            try (socket) {
                socket.getOutputStream().write(new JSONObject().put("port", port).put("salt", salt)
                    .toString().getBytes(StandardCharsets.UTF_8));
            } catch (IOException ignored) { }
        });
        accept(login, this::serve);
    }

    private static void accept(ServerSocket server, Consumer<Socket> handler) {
        new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    new Thread(() -> handler.accept(socket), "central-client").start();
                } catch (IOException ignored) { }
            }
        }, "central-accept").start();
    }

    /** The user name in a PSK identity, without the password-login prefix. */
    private static String userOf(String identity) {
        return identity.startsWith(PASSWORD_IDENTITY) ? identity.substring(PASSWORD_IDENTITY.length()) : identity;
    }

    private JSONObject user(String name) {
        return config.getJSONObject("users").optJSONObject(name);
    }

    /**
     * A password user's key is derived from the password and this run's salt, as the client
     * derives it; an invite user's key is the invite's key. A copy is returned, since the TLS
     * layer wipes the key it is given.
     */
    private byte[] key(String identity) {
        String name = userOf(identity);
        boolean password = !name.equals(identity);
        JSONObject u = user(name);
        if (u == null || !u.has(password ? "password" : "key")) return null;
        if (!password) return Base64.getDecoder().decode(u.getString("key"));
        return derived.computeIfAbsent(identity, i -> {
            try { return Base64.getDecoder().decode(WireClient.derive(u.getString("password"), name, salt)); }
            catch (Exception e) { throw new IllegalStateException(e); }
        }).clone();
    }

    private void serve(Socket socket) {
        String[] identity = { "" };
        Client client = null;
        try {
            TlsServerProtocol tls = new TlsServerProtocol(socket.getInputStream(), socket.getOutputStream());
            tls.accept(new PSKTlsServer(new BcTlsCrypto(new SecureRandom()), new TlsPSKIdentityManager() {
                @Override public byte[] getHint() { return null; }
                @Override public byte[] getPSK(byte[] id) {
                    identity[0] = new String(id, StandardCharsets.UTF_8);
                    return key(identity[0]);
                }
            }) {
                @Override protected ProtocolVersion[] getSupportedVersions() {
                    return new ProtocolVersion[] { ProtocolVersion.TLSv12 };
                }
                @Override protected int[] getSupportedCipherSuites() {
                    return new int[] { CipherSuite.TLS_PSK_WITH_AES_128_GCM_SHA256 };
                }
            });
            var in = new DataInputStream(tls.getInputStream());
            var out = new DataOutputStream(tls.getOutputStream());
            JSONObject hello = WireClient.decode(in);
            String name = userOf(identity[0]);
            boolean password = !name.equals(identity[0]);
            if (!"login".equals(hello.optString("type")) || !name.equals(hello.optString("user"))
                || hello.optBoolean("passwordLogin") != password
                || !Base64.getEncoder().encodeToString(key(identity[0])).equals(hello.optString("key"))) {
                out.write(WireClient.encode(new JSONObject().put("type", "error").put("error", "Acesso recusado.")));
                out.flush();
                return;
            }
            client = new Client(name, socket, out);
            clients.add(client);
            client.send(profile(name, "welcome").put("online", online())
                .put("protocolVersion", config.optInt("protocolVersion", 7))
                .put("codecs", config.optJSONArray("codecs", new JSONArray().put("opus48").put("opus24"))));
            while (true) receive(client, WireClient.decode(in));
        } catch (Exception ignored) {
        } finally {
            if (client != null) clients.remove(client);
            try { socket.close(); } catch (IOException ignored) { }
        }
    }

    private synchronized JSONObject profile(String name, String type) {
        var others = new TreeSet<>(config.getJSONObject("users").keySet());
        others.remove(name);
        return new JSONObject().put("type", type).put("user", name)
            .put("serverName", config.optString("serverName", "Central"))
            .put("permissions", new JSONObject(user(name).getJSONObject("permissions").toString()))
            .put("users", new JSONArray(others)).put("tally", tallies.getOrDefault(name, "off"));
    }

    private synchronized boolean can(String name, String group, String mode) {
        JSONObject g = user(name).getJSONObject("permissions").optJSONObject(group);
        return g != null && g.optBoolean(mode);
    }

    private JSONArray online() {
        var names = new TreeSet<String>();
        for (Client c : clients) names.add(c.user);
        return new JSONArray(names);
    }

    private void receive(Client c, JSONObject m) {
        switch (m.optString("type")) {
            case "ping" -> c.send(new JSONObject().put("type", "ack").put("user", "ping").put("online", online()));
            case "listen" -> {
                var groups = new TreeSet<String>();
                for (Object g : m.optJSONArray("groups", new JSONArray())) if (can(c.user, g.toString(), "listen")) groups.add(g.toString());
                c.listen = groups;
            }
            case "levels" -> c.levels = m.optJSONObject("channelGains", new JSONObject());
            case "talk" -> {
                JSONArray groups = m.optJSONArray("groups", new JSONArray()), users = m.optJSONArray("users", new JSONArray());
                boolean allowed = true;
                for (Object g : groups) allowed &= can(c.user, g.toString(), "talk");
                for (Object u : users) allowed &= user(u.toString()) != null;
                c.talk = allowed ? m : null;
                c.send(allowed ? new JSONObject().put("type", "ack").put("user", "talk").put("requestID", m.optLong("requestID"))
                    : new JSONObject().put("type", "commandError").put("error", "Destino não autorizado."));
            }
            case "stop" -> c.talk = null;
            case "audio" -> relay(c, m);
            default -> { }
        }
    }

    /**
     * Sends the frame to every other client that listens to one of the talk's groups or is named
     * in its users, with the groups that receiver listens to.
     */
    private void relay(Client from, JSONObject m) {
        JSONObject talk = from.talk;
        if (talk == null) return;
        var named = new TreeSet<String>();
        for (Object u : talk.getJSONArray("users")) named.add(u.toString());
        for (Client to : clients) {
            if (to == from) continue;
            var heard = new JSONArray();
            for (Object g : talk.getJSONArray("groups")) if (to.listen.contains(g.toString())) heard.put(g);
            boolean direct = named.contains(to.user);
            if (heard.isEmpty() && !direct) continue;
            var audio = new JSONObject().put("type", "audio").put("user", from.user).put("groups", heard)
                .put("directAudio", direct).put("channelGains", from.levels);
            for (String field : new String[] { "opus", "audio" }) if (m.has(field)) audio.put(field, m.get(field));
            to.send(audio);
        }
    }

    /**
     * Runs one operator line (see USAGE) and says what it did.
     */
    public String operator(String line) {
        String[] w = line.trim().split("\\s+", 3);
        if (w.length < 2 || user(w[1]) == null) return "? " + USAGE;
        String name = w[1];
        List<Client> targets = new ArrayList<>();
        for (Client c : clients) if (c.user.equals(name)) targets.add(c);
        switch (w[0]) {
            case "tally" -> {
                if (w.length < 3 || !Set.of("program", "preview", "off").contains(w[2])) return "? " + USAGE;
                tallies.put(name, w[2]);
                targets.forEach(c -> c.send(new JSONObject().put("type", "tally").put("tally", w[2])));
            }
            case "perm" -> {
                String[] p = w.length < 3 ? new String[0] : w[2].split("\\s+");
                if (p.length != 3 || !Set.of("listen", "talk").contains(p[1]) || !Set.of("on", "off").contains(p[2])) return "? " + USAGE;
                synchronized (this) {
                    JSONObject permissions = user(name).getJSONObject("permissions");
                    if (!permissions.has(p[0])) permissions.put(p[0], new JSONObject());
                    permissions.getJSONObject(p[0]).put(p[1], p[2].equals("on"));
                }
                targets.forEach(c -> c.send(profile(name, "profile")));
            }
            case "stop" -> targets.forEach(c -> { c.talk = null; c.send(new JSONObject().put("type", "forcedStop").put("user", "ADM")); });
            case "drop" -> targets.forEach(c -> {
                // Only the sending side is shut, so the client reads the error before its socket ends.
                clients.remove(c);
                c.send(new JSONObject().put("type", "error").put("error", w.length < 3 ? "Desconectado pela central." : w[2]));
                try { c.socket.shutdownOutput(); } catch (IOException e) { c.close(); }
            });
            default -> { return "? " + USAGE; }
        }
        return w[0] + " " + name + ": " + targets.size() + " conexão(ões)";
    }

    @Override public void close() {
        try { login.close(); info.close(); } catch (IOException ignored) { }
        clients.forEach(Client::close);
    }

    private static final class Client {
        final String user;
        final Socket socket;
        final DataOutputStream out;
        volatile Set<String> listen = Set.of();
        volatile JSONObject levels = new JSONObject(), talk;

        Client(String user, Socket socket, DataOutputStream out) { this.user = user; this.socket = socket; this.out = out; }

        synchronized void send(JSONObject m) {
            try { out.write(WireClient.encode(m)); out.flush(); } catch (Exception e) { close(); }
        }

        void close() { try { socket.close(); } catch (IOException ignored) { } }
    }

    /**
     * Starts the stand-in server and the bridge stand-in (Bridge) from a config file, default
     * stubs/central.json, then reads operator lines from standard input.
     */
    public static void main(String[] args) throws Exception {
        JSONObject config = new JSONObject(Files.readString(Path.of(args.length > 0 ? args[0] : "stubs/central.json")));
        Path trust = Path.of("target", "bridge-truststore.p12");
        Central central = new Central(config, config.optInt("port", 49640));
        int bridgePort = config.optInt("bridgePort", 49644);
        new Bridge(bridgePort, central.port, central.salt, config.optString("relayToken"), trust);
        System.out.println("Central de teste: porta " + central.port + " (info " + (central.port + 2) + "), ponte https://localhost:"
            + bridgePort + ", trust store " + trust.toAbsolutePath() + " (senha " + Bridge.TRUST_PASSWORD + ")");
        System.out.println(USAGE);
        Scanner lines = new Scanner(System.in, StandardCharsets.UTF_8);
        while (lines.hasNextLine()) System.out.println(central.operator(lines.nextLine()));
    }
}
