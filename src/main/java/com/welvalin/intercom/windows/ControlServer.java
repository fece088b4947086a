/*
 * Serves a small HTTP API through which an outside controller drives the app. Each request is
 * first checked against a fixed bearer token, then turned into a JSON command and passed to the
 * handler given at construction, and the handler's JSON result becomes the response body. The
 * constructor starts the server, so a built instance is already listening until close stops it.
 * Results map to status codes: 401 for a bad token, 404 for an unknown route, 400 for unreadable
 * input, and 409 when the handler throws.
 */
package com.welvalin.intercom.windows;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.welvalin.intercom.WireClient;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.function.Function;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * HTTP control for companion controllers: POST /control with a JSON command, GET /status. Every
 * request needs "Authorization: Bearer <token>". It listens on loopback only unless lan is set.
 */
final class ControlServer implements AutoCloseable {
    private final HttpServer server;

    ControlServer(int port, boolean lan, String token, Function<JSONObject, JSONObject> handler) throws IOException {
        // With lan set, the socket binds the wildcard address; otherwise it binds only loopback. A
        // backlog of 0 leaves the queue length to the system default.
        server = HttpServer.create(lan ? new InetSocketAddress(port)
                : new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        byte[] expected = ("Bearer " + token).getBytes(StandardCharsets.UTF_8);
        server.createContext("/", exchange -> {
            // Closing the exchange here covers every path, including the early returns below.
            try (exchange) {
                String auth = exchange.getRequestHeaders().getFirst("Authorization");
                // The token check runs before routing, so even an unknown path answers 401 without
                // a valid token. MessageDigest.isEqual compares the whole arrays instead of
                // stopping at the first byte that differs.
                if (auth == null || !MessageDigest.isEqual(expected, auth.getBytes(StandardCharsets.UTF_8))) {
                    reply(exchange, 401, new JSONObject().put("error", "Token inválido.")); return;
                }
                // Only the path goes into the route, so a query string is ignored, and any other
                // method on a known path falls to 404.
                String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
                JSONObject command;
                try {
                    if (route.equals("POST /control")) command = new JSONObject(new String(
                            WireClient.readBounded(exchange.getRequestBody(), 16_384), StandardCharsets.UTF_8));
                    else if (route.equals("GET /status")) command = new JSONObject().put("action", "status");
                    else { reply(exchange, 404, new JSONObject().put("error", "Rota desconhecida.")); return; }
                    reply(exchange, 200, handler.apply(command));
                } catch (JSONException | IllegalArgumentException | IOException e) {
                    reply(exchange, 400, new JSONObject().put("error", Session.error(e)));
                } catch (RuntimeException e) {
                    reply(exchange, 409, new JSONObject().put("error", Session.error(e)));
                }
            }
        });
        server.start();
    }

    private static void reply(HttpExchange exchange, int code, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }

    int port() { return server.getAddress().getPort(); }

    @Override public void close() { server.stop(0); }
}
