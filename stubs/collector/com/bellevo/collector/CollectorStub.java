/*
 * A batch in which one event has an empty event_id or another installation_id is answered 400 with
 * none kept. Each test must stop its collector, because a second server on that port fails to
 * bind.
 */
package com.bellevo.collector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * STAND-IN for the app's observability back end, which can't be had here: an HTTP server on
 * loopback at the port and path of an endpoint. It takes a POSTed batch only with the given app
 * key, keeps each event whose event_id it has not seen, and answers {"code":0,...} with how many
 * it took. A wrong key, another method or a body that is not a batch gets a non-2xx status.
 */
public final class CollectorStub {
    private final HttpServer server;
    private final String appKey;
    private final Map<String, JSONObject> events = new LinkedHashMap<>();

    public CollectorStub(String endpoint, String appKey) throws IOException {
        URI uri = URI.create(endpoint);
        this.appKey = appKey;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), uri.getPort()), 0);
        server.createContext(uri.getPath(), this::handle);
        server.start();
    }

    public synchronized List<JSONObject> events() {
        return new ArrayList<>(events.values());
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        int accepted = 0;
        if (!"POST".equals(exchange.getRequestMethod())) {
            status = 405;
        } else if (!appKey.equals(exchange.getRequestHeaders().getFirst("X-Bellevo-App-Key"))) {
            status = 401;
        } else {
            try {
                accepted = keep(new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            } catch (Exception notABatch) {
                status = 400;
            }
        }
        byte[] body = ("{\"code\":" + (status == 200 ? 0 : status) + ",\"accepted\":" + accepted + "}")
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }

    /** Checks the whole batch before keeping any of it; returns how many events were new. */
    private synchronized int keep(JSONObject batch) throws Exception {
        String installationId = batch.getString("installation_id");
        if (batch.getInt("schema_version") != 1 || installationId.isEmpty()) {
            throw new IllegalArgumentException("not a batch");
        }
        JSONArray array = batch.getJSONArray("events");
        for (int index = 0; index < array.length(); index++) {
            JSONObject event = array.getJSONObject(index);
            if (event.getString("event_id").isEmpty() || !installationId.equals(event.getString("installation_id"))) {
                throw new IllegalArgumentException("event outside the batch's installation");
            }
        }
        int accepted = 0;
        for (int index = 0; index < array.length(); index++) {
            JSONObject event = array.getJSONObject(index);
            if (events.putIfAbsent(event.getString("event_id"), event) == null) {
                accepted++;
            }
        }
        return accepted;
    }
}
