package com.mivorio.dev662530.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the media server the screens' remote tracks live on (not rebuilt here): a small HTTP
 * server on this machine's loopback, port 18642, as the track arrays name it (localhost). It serves
 * the files in stubs/data under /audio/, a podcast feed of two of them at /feed.xml, and a live
 * stream at /stream with its Shoutcast-style status page at /7.html.
 */
public class MediaServer {
    public static final int PORT = 18642;
    private static HttpServer server;
    /** current listeners, status, peak, max, unique listeners, bitrate, song title */
    public static final String ON_AIR = "<html><body>12,1,30,100,8,128,Tone Radio - Evening Show</body></html>";
    private static volatile String statusPage = ON_AIR;
    private static volatile String heldPath;
    private static volatile CountDownLatch held;
    private static volatile CountDownLatch requested;
    private static final java.util.Map<String, Integer> requests = new java.util.concurrent.ConcurrentHashMap<>();

    /** Starts the server unless it runs already. */
    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.createContext("/", exchange -> send(exchange, 404, "text/plain", "Not found".getBytes("UTF-8")));
        server.createContext("/audio/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring("/audio/".length());
            java.nio.file.Path file = Paths.get("stubs", "data", name);
            if (name.contains("/") || !Files.isRegularFile(file)) {
                send(exchange, 404, "text/plain", "Not found".getBytes("UTF-8"));
            } else {
                send(exchange, 200, "audio/mpeg", Files.readAllBytes(file));
            }
        });
        server.createContext("/feed.xml", exchange -> send(exchange, 200, "application/rss+xml", feed().getBytes("UTF-8")));
        server.createContext("/stream", exchange -> send(exchange, 200, "audio/mpeg", Files.readAllBytes(Paths.get("stubs", "data", "remote.mp3"))));
        server.createContext("/7.html", exchange -> send(exchange, 200, "text/html", statusPage.getBytes("UTF-8")));
        server.start();
    }

    /** The address of path on this server. */
    public static String url(String path) {
        return "http://localhost:" + PORT + path;
    }

    private static String feed() {
        String base = url("/audio/");
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel><title>Tone Podcast</title>\n"
                + "<item><title>First episode</title><description>Low tone</description>"
                + "<enclosure url=\"" + base + "episode1.mp3\" type=\"audio/mpeg\" length=\"8000\"/></item>\n"
                + "<item><title>Second episode</title><description>High tone</description>"
                + "<enclosure url=\"" + base + "episode2.mp3\" type=\"audio/mpeg\" length=\"8000\"/></item>\n"
                + "</channel></rss>\n";
    }

    /** The page /7.html answers with from now on. */
    public static void setStatusPage(String page) {
        statusPage = page;
    }

    /** Makes the answers for path wait until release(), as a slow server would. */
    public static void hold(String path) {
        heldPath = path;
        requested = new CountDownLatch(1);
        held = new CountDownLatch(1);
    }

    /** Waits until a request for the held path has come in. */
    public static void awaitRequest() throws InterruptedException {
        requested.await(30, TimeUnit.SECONDS);
    }

    public static void release() {
        heldPath = null;
        held.countDown();
    }

    /** Stops the server, as when the real one is down. */
    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** How many requests for path the server has had. */
    public static int requests(String path) {
        return requests.getOrDefault(path, 0);
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.merge(path, 1, Integer::sum);
        if (path.equals(heldPath)) {
            requested.countDown();
            try {
                held.await(30, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        // No kept-alive connections: a client never reuses one across a stop and start of the server.
        exchange.getResponseHeaders().set("Connection", "close");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
