// Stand-in for the web app server that the app calls (its real host can't be had here): a small
// HTTP server on a loopback port that keeps sessions and devices in memory. The start and the
// tests point the app's webapp_base_url setting at url(); the app's own code never names it.
package com.velvivex.webapp;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class WebAppServer {
    private static final String SESSION_COOKIE_NAME = "sessid";

    /** Session id to the session's devices: push token to its subscriptions. */
    private final Map<String, Map<String, JSONObject>> sessions = new HashMap<String, Map<String, JSONObject>>();
    private final HttpServer server;

    public WebAppServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Opens a session as a successful sign-in does, and returns its id. */
    public synchronized String openSession() {
        String sessionId = UUID.randomUUID().toString();
        sessions.put(sessionId, new ConcurrentHashMap<String, JSONObject>());
        return sessionId;
    }

    public synchronized boolean isSessionOpen(String sessionId) {
        return sessions.containsKey(sessionId);
    }

    /** The session's devices, each push token with its last update_subscriptions body. */
    public synchronized Map<String, JSONObject> devices(String sessionId) {
        return sessions.get(sessionId);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status;
        JSONObject reply = new JSONObject();
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject request = body.trim().isEmpty() ? new JSONObject() : new JSONObject(body);
            synchronized (this) {
                status = answer(exchange.getRequestURI().getPath(), sessionId(exchange), request, reply);
            }
        } catch (JSONException e) {
            status = fail(reply, 400, e.getMessage());
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private int answer(String path, String sessionId, JSONObject request, JSONObject reply) throws JSONException {
        if (path.equals("/app/login_google")) {
            if (request.optString("token").isEmpty()) {
                reply.put("error", "Google sign-in gave no ID token.");
                return 400;
            }
            reply.put("session_id", openSession());
            return 200;
        }

        Map<String, JSONObject> devices = sessions.get(sessionId);
        if (devices == null) {
            return fail(reply, 403, "Not logged in.");
        }

        switch (path) {
            case "/app/logout":
                sessions.remove(sessionId);
                return 200;
            case "/app/update_token":
                JSONObject subscriptions = devices.remove(request.getString("old_token"));
                if (subscriptions == null) {
                    return fail(reply, 400, "Unknown token.");
                }
                devices.put(request.getString("new_token"), subscriptions.put("app_token", request.getString("new_token")));
                return 200;
            case "/app/update_subscriptions":
                devices.put(request.getString("app_token"), request);
                return 200;
            default:
                return fail(reply, 404, "Not found.");
        }
    }

    private static String sessionId(HttpExchange exchange) {
        String cookies = exchange.getRequestHeaders().getFirst("Cookie");
        if (cookies != null) {
            for (String cookie : cookies.split(";")) {
                String[] parts = cookie.trim().split("=", 2);
                if (parts.length == 2 && parts[0].equals(SESSION_COOKIE_NAME)) {
                    return parts[1];
                }
            }
        }
        return null;
    }

    private static int fail(JSONObject reply, int status, String message) {
        try {
            reply.put("error", new JSONObject().put("message", message));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return status;
    }
}
