/*
 * Runs one intercom client session. login checks the password on a worker thread and gets an
 * access value, connect opens and logs in a WireClient, and finish builds the session from the
 * welcome message and starts the sender loop, the receiver loop, the heartbeat and the audio
 * engine. Worker threads hand results back with SwingUtilities.invokeLater, so most state is
 * changed on the Swing thread. Each connection captures the current generation as a ticket, and
 * cleanup bumps it, so callbacks from an older attempt drop themselves. Push-to-talk goes through
 * press, release and stop, and also through control for remote commands. Errors go to fail, which
 * either schedules a reconnect with backoff or gives up.
 */
package com.welvalin.intercom.windows;

import com.welvalin.intercom.OpusCodec;
import com.welvalin.intercom.WireClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * close disconnects and then shuts down the worker pool; the session should not be used after
 * that.
 */
final class Session implements AutoCloseable {
    final Preferences prefs = Preferences.userNodeForPackage(Session.class);
    final PttState ptt = new PttState();
    /**
     * Insertion-ordered targets for a plain "ptt" press; profile trims them to groups with talk
     * permission and to known users.
     */
    final Set<String> selectedGroups = new LinkedHashSet<>();
    final Set<String> selectedUsers = new LinkedHashSet<>();
    /**
     * Groups subscribed for receiving; the whole set is sent in each "listen" message.
     */
    final Set<String> listening = new HashSet<>();
    /**
     * Maps each group to an object of boolean flags such as "listen" and "talk", which can reads.
     */
    JSONObject permissions = new JSONObject();
    List<String> users = List.of();
    Set<String> online = Set.of();
    /**
     * User mapped to the nanoTime of their last audio frame; the receiver thread writes it and
     * speaking reads it, so it needs a concurrent map.
     */
    final ConcurrentMap<String, Long> speakers = new ConcurrentHashMap<>();
    /**
     * Per-group receive level in dB; the whole map is swapped for an immutable copy, so the
     * receiver thread never sees a half-updated map.
     */
    volatile Map<String, Double> rx = Map.of();
    /**
     * Per-group transmit gain, sent to the server as "channelGains" in a "levels" message.
     */
    final Map<String, Double> tx = new HashMap<>();
    /**
     * joining is true while an attempt is in flight; wanted records that the user wants to be
     * connected, and reconnects depend on it.
     */
    boolean joining, wanted;
    volatile boolean connected;
    // Bumped on every teardown so stale callbacks from older connections are ignored.
    volatile int generation;
    /**
     * Raised by each startAudio and by cleanup; engine callbacks compare it with their captured
     * epoch, so an engine replaced by restartAudio goes quiet.
     */
    private volatile int audioEpoch;
    String status = "Entre na central da sua equipe.";
    String user = "", serverName = "";
    Runnable changed = () -> {};

    private WireClient.Access access;
    private WireClient wire;
    private volatile AudioEngine audio;
    /**
     * Replaced by a fresh queue on each connection; it holds at most 256 messages.
     */
    private ArrayBlockingQueue<JSONObject> outgoing = new ArrayBlockingQueue<>(256);
    /**
     * Daemon threads, so the network loops do not keep the JVM alive.
     */
    private final ExecutorService workers = Executors.newCachedThreadPool(r -> {
        var t = new Thread(r, "fttv-network"); t.setDaemon(true); return t; });
    private final Timer heartbeat;
    private Timer retry;
    /**
     * Exponent for reconnect backoff; it is reset by login and by a successful finish.
     */
    private int retries;
    /**
     * nanoTime of the last ping ack, or of the moment the connection was finished.
     */
    private long pong;

    Session() {
        // A Swing timer that runs every 3 s and sends a ping; if no ping ack arrived in over 20 s,
        // it fails the current generation.
        heartbeat = new Timer(3_000, e -> {
            if (!connected) return;
            if (System.nanoTime() - pong > TimeUnit.SECONDS.toNanos(20)) {
                fail(generation, "A central deixou de responder por 20 s."); return;
            }
            send(message("ping"), false);
        });
    }

    static JSONObject message(String type) { return new JSONObject().put("type", type); }
    /**
     * A null array gives an empty list; each element is read with optString.
     */
    static List<String> strings(JSONArray values) {
        var list = new ArrayList<String>();
        if (values != null) for (int i = 0; i < values.length(); i++) list.add(values.optString(i));
        return list;
    }
    void notifyUI() { changed.run(); }

    void login(String name, char[] password, String host, int port, boolean internet) {
        // cleanup bumps generation, which cancels any earlier attempt. access is cleared so a
        // failed password check cannot auto-retry, because fail needs access to be non-null.
        cleanup(); access = null; wanted = true; joining = true; retries = 0;
        status = "Validando a central…"; notifyUI();
        int ticket = generation;
        workers.execute(() -> {
            try {
                // The char array is zeroed in finally whether or not validation succeeds.
                var result = WireClient.password(name, new String(password), host, port, internet);
                SwingUtilities.invokeLater(() -> {
                    // The result is dropped if a teardown happened meanwhile or the user
                    // disconnected.
                    if (ticket != generation || !wanted) return;
                    access = result; connect();
                });
            } catch (Exception e) {
                SwingUtilities.invokeLater(() -> fail(ticket, error(e)));
            } finally {
                Arrays.fill(password, '\0');
            }
        });
    }

    /**
     * Uses a ready-made access value and skips password validation.
     */
    void imported(WireClient.Access value) {
        disconnect(); access = value; status = "Convite carregado. Conectando…";
        wanted = true; connect();
    }

    /**
     * Does nothing unless a connection is wanted and access exists. Opening and login run on a
     * worker, and the finished client is handed to the Swing thread.
     */
    private void connect() {
        if (!wanted || access == null) return;
        joining = true; status = "Conectando…"; notifyUI();
        int ticket = generation;
        var attempt = access;
        workers.execute(() -> {
            WireClient candidate = null;
            try {
                candidate = WireClient.open(attempt);
                var welcome = candidate.login(attempt);
                var ready = candidate;
                SwingUtilities.invokeLater(() -> {
                    // A client that finished after a teardown is closed here, so it is not left
                    // open.
                    if (ticket != generation || !wanted) { ready.close(); return; }
                    wire = ready; finish(welcome, ticket);
                });
            } catch (Exception e) {
                // A client that opened but failed login is closed before the error is reported.
                if (candidate != null) candidate.close();
                SwingUtilities.invokeLater(() -> fail(ticket, error(e)));
            }
        });
    }

    /**
     * Runs on the Swing thread. connected must be true before the loops start and before send,
     * because both stop or drop work while it is false.
     */
    private void finish(JSONObject welcome, int ticket) {
        try {
            // The codec is negotiated from the welcome message, and compressed mirrors the chosen
            // outgoing mode.
            outgoingAudio = new OpusCodec.Outgoing(OpusCodec.negotiate(welcome));
            compressed = outgoingAudio.compressed();
            incoming = new OpusCodec.Incoming();
            tally = welcome.optString("tally", "");
            user = welcome.getString("user");
            serverName = welcome.optString("serverName", "Central");
            permissions = welcome.optJSONObject("permissions");
            if (permissions == null) permissions = new JSONObject();
            users = strings(welcome.optJSONArray("users"));
            online = new HashSet<>(strings(welcome.optJSONArray("online")));
            listening.clear(); selectedGroups.clear(); selectedUsers.clear(); tx.clear();
            var levels = new HashMap<String, Double>();
            // Every group with listen permission is subscribed by default. Saved levels are loaded
            // per server, user and group, and default to 0 dB.
            for (String g : permissions.keySet()) {
                if (can(g, "listen")) listening.add(g);
                levels.put(g, prefs.getDouble(levelKey(g, "rx"), 0));
                tx.put(g, prefs.getDouble(levelKey(g, "tx"), 0));
            }
            rx = Map.copyOf(levels);
            connected = true; joining = false; retries = 0; ptt.stop();
            // Resetting pong starts the heartbeat's 20 s window at the moment of connection.
            startAudio(ticket); pong = System.nanoTime();
            // Each connection gets its own queue. The loops capture it locally, so an older sender
            // can never drain a newer connection's queue.
            var queue = new ArrayBlockingQueue<JSONObject>(256); outgoing = queue;
            var current = wire;
            // Sender loop: drains the outgoing queue onto the wire.
            workers.execute(() -> {
                try {
                    // The one-second poll timeout makes the loop recheck ticket and connected
                    // regularly, so it exits soon after teardown.
                    while (ticket == generation && connected) {
                        var m = queue.poll(1, TimeUnit.SECONDS);
                        if (m != null) current.send(m);
                    }
                } catch (Exception e) {
                    SwingUtilities.invokeLater(() -> fail(ticket, error(e)));
                }
            });
            // Receiver loop: audio is mixed directly, everything else goes to the UI thread.
            workers.execute(() -> {
                try {
                    while (ticket == generation && connected) {
                        // Any exception ends the loop and reaches fail with this ticket, which
                        // ignores it if the connection was already replaced.
                        var m = current.receive();
                        // Audio is mixed on the network thread to avoid a Swing hop per frame. It
                        // therefore reads only volatile or immutable state (rx, incoming, audio).
                        if ("audio".equals(m.optString("type"))) {
                            if (ticket == generation) receiveAudio(m, audio);
                        } else SwingUtilities.invokeLater(() -> { if (ticket == generation && connected) receive(m); });
                    }
                } catch (Exception e) {
                    SwingUtilities.invokeLater(() -> fail(ticket, error(e)));
                }
            });
            // The first subscription and the transmit levels go out as soon as the queue exists.
            send(message("listen").put("groups", new JSONArray(listening)), false);
            sendLevels(); heartbeat.start();
            status = "Conectado · microfone fechado.";
            notifyUI();
        } catch (Exception e) {
            fail(ticket, error(e));
        }
    }

    private void startAudio(int ticket) throws Exception {
        int epoch = ++audioEpoch;
        var engine = new AudioEngine(bytes -> {
            // Microphone frames are dropped unless this engine is still current and the microphone
            // is open. fill may return null, and then nothing is sent. Frames are marked as media,
            // so send may drop them under backlog.
            if (ticket != generation || epoch != audioEpoch || !ptt.microphoneOpen()) return;
            try {
                var m = outgoingAudio.fill(message("audio"), bytes);
                if (m != null) send(m, true);
            } catch (JSONException ignored) { }
        }, reason -> SwingUtilities.invokeLater(() -> {
            if (ticket != generation || epoch != audioEpoch || !connected) return;
            stop();
            if (audio != null) { audio.close(); audio = null; }
            status = reason;
            notifyUI();
        }));
        audio = engine;
        // Master gains come from the "mic" and "volume" preferences; device names come from
        // "input" and "output", which default to empty strings.
        engine.micDB = prefs.getDouble("mic", 0);
        engine.volumeDB = prefs.getDouble("volume", 0);
        engine.start(prefs.get("input", ""), prefs.get("output", ""));
    }

    /**
     * Push-to-talk is stopped before the engine is replaced. On failure, any partly built engine
     * is closed and the error becomes the status.
     */
    void restartAudio() {
        if (!connected) return;
        stop();
        if (audio != null) { audio.close(); audio = null; }
        try {
            startAudio(generation);
            status = "Áudio reconectado · microfone fechado.";
        } catch (Exception e) {
            if (audio != null) audio.close();
            audio = null;
            status = error(e);
        }
        notifyUI();
    }

    /**
     * Stores the value, then reapplies both "mic" and "volume" to the running engine, so only
     * those two types reach it.
     */
    void master(String type, double value) {
        prefs.putDouble(type, value);
        var engine = audio;
        if (engine != null) { engine.micDB = prefs.getDouble("mic", 0); engine.volumeDB = prefs.getDouble("volume", 0); }
    }

    /**
     * Uncompressed PCM until a welcome message negotiates a codec.
     */
    private volatile OpusCodec.Outgoing outgoingAudio = new OpusCodec.Outgoing(OpusCodec.PCM);
    private volatile OpusCodec.Incoming incoming = new OpusCodec.Incoming();
    volatile boolean compressed;
    volatile int profileRevision;

    /**
     * Frames that fail to decode or have the wrong size are dropped. Gain starts at 0 dB for
     * direct audio and otherwise at the sentinel -1000. Each group whose local level is above -60
     * offers level plus the sender's channel gain, and the highest wins. Example: A has rx -6 and
     * sent -3, and B has rx -70. That gives -9 from A, and B is ignored; with directAudio the
     * result is max(0, -9) = 0.
     */
    private void receiveAudio(JSONObject m, AudioEngine engine) {
        var pcm = incoming.pcm(m);
        if (pcm == null || pcm.length != OpusCodec.PCM_BYTES) return;
        double gain = m.optBoolean("directAudio") ? 0.0 : -1000.0;
        var sent = m.optJSONObject("channelGains");
        var levels = rx;
        for (String g : strings(m.optJSONArray("groups"))) {
            double level = levels.getOrDefault(g, 0.0);
            if (level > -60) gain = Math.max(gain, level + (sent == null ? 0.0 : sent.optDouble(g, 0.0)));
        }
        // Audio is mixed only if a group or direct audio raised the gain and the value is finite.
        if (gain > -1000 && Double.isFinite(gain) && engine != null)
            engine.mixer.offer(m.optString("user"), pcm, gain);
        // The speaker timestamp is updated even when the frame was not mixed.
        speakers.put(m.optString("user"), System.nanoTime());
    }

    volatile String tally = "";
    /**
     * nanoTime of the latest remote press; it lets an older guard timer recognise that a newer
     * press has replaced it.
     */
    private long remoteLease;

    /**
     * Applies a permission update pushed by the server and trims listening and selections to what
     * is now allowed.
     */
    private void profile(JSONObject payload) {
        var perms = payload.optJSONObject("permissions");
        permissions = perms == null ? new JSONObject() : perms;
        users = strings(payload.optJSONArray("users"));
        serverName = payload.optString("serverName", serverName);

        var canListen = new HashSet<String>(); var canTalk = new HashSet<String>();
        for (String g : permissions.keySet()) {
            if (can(g, "listen")) canListen.add(g);
            if (can(g, "talk")) canTalk.add(g);
        }
        var before = new HashSet<>(listening);
        listening.retainAll(canListen);
        selectedGroups.retainAll(canTalk);
        selectedUsers.retainAll(users);

        // The target looks like "group:Camera" or "user:Ana", where substring(6) or substring(5)
        // removes the prefix. Any other non-empty target was a "ptt" press and stays allowed while
        // a selection remains.
        String target = ptt.target();
        boolean allowed = target.isEmpty() || (target.startsWith("group:")
                ? canTalk.contains(target.substring(6)) : target.startsWith("user:")
                ? users.contains(target.substring(5)) : !selectedGroups.isEmpty() || !selectedUsers.isEmpty());
        if (!allowed) { stop(); status = "Permissões alteradas pela central. Microfone fechado."; }
        else status = "Permissões atualizadas pela central.";
        // "listen" is resent only when trimming actually changed the set.
        if (!before.equals(listening)) send(message("listen").put("groups", new JSONArray(listening)), false);
        // A counter the UI can compare to notice that a profile arrived.
        profileRevision++;
        notifyUI();
    }

    private void receive(JSONObject m) {
        switch (m.optString("type")) {
            case "ack" -> {
                // The ack's "user" field names what is acknowledged, "ping" or "talk".
                if (m.optString("user").equals("ping")) {
                    pong = System.nanoTime();
                    online = new HashSet<>(strings(m.optJSONArray("online")));
                }
                if (m.optString("user").equals("talk")) {
                    // A missing requestID is passed on as -1.
                    ptt.acknowledge(m.optLong("requestID", -1));
                    if (ptt.transmitting()) status = ptt.latched()
                            ? "PTT travado · microfone aberto" : "Transmitindo…";
                }
                notifyUI();
            }
            case "profile" -> { profile(m); tally = m.optString("tally", ""); }
            case "tally" -> { tally = m.optString("tally", "off"); notifyUI(); }
            case "forcedStop" -> { stop(); status = "Transmissão encerrada por " +
                    m.optString("user", "ADM") + "."; notifyUI(); }
            case "commandError" -> { stop(); status = "Comando recusado: " +
                    m.optString("error"); notifyUI(); }
            // An error from the server fails the current connection, which may schedule a retry.
            case "error" -> fail(generation, m.optString("error", "Acesso recusado."));
        }
    }

    /**
     * Returns false for an unknown group or a missing flag.
     */
    boolean can(String g, String mode) {
        var permissions = this.permissions.optJSONObject(g);
        return permissions != null && permissions.optBoolean(mode);
    }

    /**
     * Requests for groups without listen permission are ignored.
     */
    void listen(String g, boolean value) {
        if (!can(g, "listen")) return;
        if (value) listening.add(g); else listening.remove(g);
        send(message("listen").put("groups", new JSONArray(listening)), false);
    }

    /**
     * source tells which control pressed. Pressing a latched talk from the same source again
     * toggles it off. kind must be "group", "user" or "ptt".
     */
    void press(String kind, String name, String source, boolean latch) {
        if (!connected || audio == null)
            throw new IllegalStateException("Conecte o cliente e confira o áudio primeiro.");
        if (ptt.latched() && ptt.source().equals(source)) { stop(); return; }
        var groups = new HashSet<String>(); var people = new HashSet<String>();
        switch (kind) {
            case "group" -> { if (can(name, "talk")) groups.add(name); }
            case "user" -> { if (users.contains(name)) people.add(name); }
            case "ptt" -> { groups.addAll(selectedGroups); people.addAll(selectedUsers); }
            default -> throw new IllegalArgumentException("Destino inválido.");
        }
        if (groups.isEmpty() && people.isEmpty())
            throw new IllegalStateException("Selecione um destino autorizado para falar.");
        // Queued audio from an earlier transmission is discarded so it is not sent under the new
        // talk request.
        outgoing.removeIf(m -> "audio".equals(m.optString("type")));
        // The returned id is sent as requestID and matched by the "talk" ack.
        long id = ptt.start(source, kind + ":" + name, latch);
        send(message("talk").put("groups", new JSONArray(groups))
                .put("users", new JSONArray(people)).put("requestID", id), false);
        status = latch ? "PTT travado · aguardando a central…" : "Preparando transmissão…";
        notifyUI();
    }

    void release(String source) {
        // Only a release that ptt accepts for this source goes on to send "stop".
        if (!ptt.release(source)) return;
        outgoing.removeIf(m -> "audio".equals(m.optString("type")));
        send(message("stop"), false);
        status = "Conectado · microfone fechado.";
        notifyUI();
    }

    /**
     * Stops whatever is transmitting; send drops "stop" if there is no connection.
     */
    void stop() {
        ptt.stop(); outgoing.removeIf(m -> "audio".equals(m.optString("type")));
        send(message("stop"), false);
        if (connected) status = "Conectado · microfone fechado.";
        notifyUI();
    }

    /**
     * Latched talk survives a momentary release.
     */
    void stopMomentary() { if (!ptt.latched()) release(ptt.source()); }

    /**
     * Key "level.<hex>.<direction>", where hex is the hash of host:port:user:group, so levels are
     * stored per server and account. access must be set.
     */
    private String levelKey(String g, String direction) {
        return "level." + Integer.toHexString((access.host + ":" + access.port + ":" + user + ":" + g).hashCode())
                + "." + direction;
    }

    void channelLevel(String group, String direction, double db) {
        prefs.putDouble(levelKey(group, direction), db);
        if (direction.equals("rx")) {
            // rx is replaced by a new immutable map for the receiver thread; a tx change is sent
            // to the server at once.
            var copy = new HashMap<>(rx); copy.put(group, db); rx = Map.copyOf(copy);
        }
        else { tx.put(group, db); sendLevels(); }
    }

    private void sendLevels() { send(message("levels").put("channelGains", new JSONObject(tx)), false); }

    /**
     * Dropped while disconnected. Media frames are dropped once 25 messages are queued; a control
     * message fails the connection only when all 256 places are full.
     */
    private void send(JSONObject m, boolean media) {
        if (!connected) return;
        var q = outgoing;
        // Drop media frames rather than let audio build up latency.
        if (media && q.size() >= 25) return;
        int ticket = generation;
        if (!q.offer(m)) SwingUtilities.invokeLater(() -> fail(ticket, "Conexão congestionada."));
    }

    private void fail(int ticket, String reason) {
        // Stale tickets are ignored, so a slow failure from an old connection cannot tear down a
        // newer one.
        if (ticket != generation) return;
        boolean again = wanted && access != null && prefs.getBoolean("auto", true);
        cleanup(); status = reason;
        if (again) {
            // Exponential backoff, capped at 30 seconds.
            wanted = true; int seconds = Math.min(30, 2 << Math.min(retries++, 4));
            status += " Nova tentativa em " + seconds + " s.";
            // The timer checks wanted, so a disconnect before it fires cancels the retry; cleanup
            // also stops it.
            retry = new Timer(seconds * 1000, e -> { if (wanted) connect(); });
            retry.setRepeats(false); retry.start();
        } else wanted = false;
        notifyUI();
    }

    void disconnect() { wanted = false; cleanup(); status = "Desconectado."; notifyUI(); }
    private void cleanup() {
        // generation and audioEpoch are bumped first, so callbacks that race with the teardown
        // reject themselves.
        generation++; audioEpoch++; connected = false; joining = false; ptt.stop(); heartbeat.stop();
        if (retry != null) retry.stop();
        outgoing.clear();
        if (wire != null) { wire.close(); wire = null; }
        if (audio != null) { audio.close(); audio = null; }
        speakers.clear();
    }

    /**
     * True if a frame from this user arrived within the last 500 ms.
     */
    boolean speaking(String name) { return System.nanoTime() - speakers.getOrDefault(name, 0L) < 500_000_000L; }

    /**
     * Entry point for remote commands. It returns a snapshot of the state, and exceptions from
     * press reach the caller.
     */
    JSONObject control(JSONObject command) {
        String action = command.optString("action");
        String source = command.optString("source", "companion");
        switch (action) {
            case "press", "latch" -> {
                press(command.optString("target", "ptt"), command.optString("name"),
                        source, action.equals("latch"));
                int ticket = generation;
                long lease = remoteLease = System.nanoTime();
                // A momentary remote press is released automatically if the remote never releases it.
                if (!ptt.latched()) {
                    var guard = new Timer(60_000, e -> {
                        if (ticket == generation && remoteLease == lease &&
                                source.equals(ptt.source()) && !ptt.latched()) stop();
                    });
                    guard.setRepeats(false); guard.start();
                }
            }
            case "release" -> release(source);
            case "stop" -> stop();
            // Makes no change and only returns the snapshot.
            case "status" -> { }
            default -> throw new IllegalArgumentException("Ação desconhecida.");
        }
        return new JSONObject().put("connected", connected)
                .put("talking", ptt.transmitting()).put("latched", ptt.latched())
                .put("target", ptt.target());
    }

    static String error(Exception e) {
        // If the exception has no message, the status shows its class name instead.
        return e.getMessage() == null ? "Falha de conexão: " + e.getClass().getSimpleName() : e.getMessage();
    }

    @Override public void close() { disconnect(); workers.shutdownNow(); }
}
