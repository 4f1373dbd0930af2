package com.garritro.stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the feedback server, on loopback. POST /api/v1/upload takes the URL-safe Base64
 * audio and answers 200 with {"id":"..."}; POST /api/v1/create takes the JSON array of metadata
 * rows and answers 201 when each row's "id" names an upload it holds, 400 otherwise. It keeps
 * every request it got so that a caller can read it back.
 */
public class FeedbackServer {

    /** One request as the server got it, with its body as sent. */
    public static class Received {
        public final String path;
        public final String apiKey;
        public final String appName;
        public final byte[] body;

        Received(String path, String apiKey, String appName, byte[] body) {
            this.path = path;
            this.apiKey = apiKey;
            this.appName = appName;
            this.body = body;
        }
    }

    public static final String UPLOAD = "/api/v1/upload";
    public static final String CREATE = "/api/v1/create";

    public final List<Received> received = Collections.synchronizedList(new ArrayList<>());
    public final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
    private final HttpServer server;

    /** Starts on 127.0.0.1 at the given port; 0 picks a free one. */
    public FeedbackServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(UPLOAD, this::upload);
        server.createContext(CREATE, this::create);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void upload(HttpExchange exchange) throws IOException {
        byte[] audio;
        try {
            audio = Base64.getUrlDecoder().decode(keep(exchange));
        } catch (IllegalArgumentException notBase64) {
            answer(exchange, 400, "{\"error\":\"body is not URL-safe Base64\"}");
            return;
        }
        String id = UUID.randomUUID().toString();
        uploads.put(id, audio);
        answer(exchange, 200, "{\"id\":\"" + id + "\"}");
    }

    private void create(HttpExchange exchange) throws IOException {
        String json = new String(keep(exchange), StandardCharsets.UTF_8);
        boolean known = true;
        try {
            for (JsonElement row : JsonParser.parseString(json).getAsJsonArray()) {
                JsonElement id = row.getAsJsonObject().get("id");
                known &= id != null && uploads.containsKey(id.getAsString());
            }
        } catch (RuntimeException notRows) {
            known = false;
        }
        answer(exchange, known ? 201 : 400, known ? "{}" : "{\"error\":\"unknown upload id\"}");
    }

    /** Reads the body and keeps it with the headers. */
    private byte[] keep(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        received.add(new Received(exchange.getRequestURI().getPath(),
                exchange.getRequestHeaders().getFirst("X-Garritro-Apikey"),
                exchange.getRequestHeaders().getFirst("X-Garritro-Appname"), body));
        return body;
    }

    private static void answer(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
