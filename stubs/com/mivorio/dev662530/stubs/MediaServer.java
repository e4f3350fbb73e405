package com.mivorio.dev662530.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Stand-in for the media server the screens' remote tracks live on (not rebuilt here): a small HTTP
 * server on this machine's loopback, port 18642, as the track arrays name it (localhost). It serves
 * the files in stubs/data under /audio/.
 */
public class MediaServer {
    public static final int PORT = 18642;
    private static HttpServer server;

    /** Starts the server unless it runs already. */
    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.createContext("/audio/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring("/audio/".length());
            java.nio.file.Path file = Paths.get("stubs", "data", name);
            if (name.contains("/") || !Files.isRegularFile(file)) {
                send(exchange, 404, "text/plain", "Not found".getBytes("UTF-8"));
            } else {
                send(exchange, 200, "audio/mpeg", Files.readAllBytes(file));
            }
        });
        server.start();
    }

    /** Stops the server, as when the real one is down. */
    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
