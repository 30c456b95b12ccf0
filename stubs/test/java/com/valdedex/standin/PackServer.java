// Stand-in for the SDK's pack server: a small HTTP server on a free localhost port that serves
// the sample packs of a data folder (stubs/packs) and records the events the SDK logs.
package com.valdedex.standin;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * GET serves the file at the request path under the data folder (query ignored), with every
 * {{server}} in .json and .html files replaced by the base URL. POST events records the event;
 * POST packs/<id>/receipts is refused with 403; anything else not found is 404.
 */
public class PackServer {

    /** One logged event: {"event": name, "args": {...}}. */
    public static class Event {
        @SerializedName("event") public String name;
        public Map<String, String> args;
    }

    private final File dataDir;
    private final HttpServer server;
    private final List<Event> events = new ArrayList<>();

    public PackServer(File dataDir) throws IOException {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base URL, ending with '/'. */
    public String getUrl() {
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    /** The events logged so far, oldest first. */
    public List<Event> events() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring(1);
        if (ex.getRequestMethod().equals("POST")) {
            if (path.equals("events")) {
                Event e = new Gson().fromJson(new InputStreamReader(ex.getRequestBody(),
                        StandardCharsets.UTF_8), Event.class);
                synchronized (events) {
                    events.add(e);
                }
                send(ex, 200, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, path.matches("packs/[^/]+/receipts") ? 403 : 404, "text/plain", new byte[0]);
            }
            return;
        }
        File file = new File(dataDir, path);
        if (!file.isFile()) {
            send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        String type = "application/octet-stream";
        if (path.endsWith(".json") || path.endsWith(".html")) {
            type = path.endsWith(".json") ? "application/json" : "text/html; charset=utf-8";
            body = new String(body, StandardCharsets.UTF_8).replace("{{server}}", getUrl())
                    .getBytes(StandardCharsets.UTF_8);
        } else if (path.endsWith(".png")) {
            type = "image/png";
        }
        send(ex, 200, type, body);
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getRequestBody().readAllBytes();
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
