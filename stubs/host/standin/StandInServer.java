// Stand-in for the video host's meta, media, licence and analytics servers (dev.player.example,
// meta.example, dev.videohost.example, meta.videohost.example, meta-service.example): one local
// HTTPS server on 127.0.0.1:443 serving a data folder. Meta: GET /api/meta/<id>[/player/<p>] ->
// <data>/meta/<id>.json; a player's media meta GET /a/?...&o=<playback info> -> <data>/a/<videoId>; any other GET
// path P -> <data>/P (with Range support). Licence requests
// are always refused (403). Requests with a body (analytics, telemetry, sessions) are recorded.
// The host names point here through stubs/host/hosts (-Djdk.net.hosts.file=...); the key store
// (system property standin.keystore) and the trust store are made by the build
// (tools/standin_keys.sh).
package standin;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer {

    /** One recorded request (header names in lower case). */
    public static final class Request {
        public final String method;
        public final String host;
        public final String path;
        public final String query;
        public final String body;
        public final Map<String, String> headers;

        Request(String method, String host, String path, String query, String body,
                Map<String, String> headers) {
            this.method = method;
            this.host = host;
            this.path = path;
            this.query = query;
            this.body = body;
            this.headers = Collections.unmodifiableMap(headers);
        }

        @Override
        public String toString() {
            return method + " " + host + path + (query == null ? "" : "?" + query);
        }
    }

    private static final String PASSWORD = "KEYSTORE_PASSWORD";
    private static final Pattern META = Pattern.compile("/api/meta/([^/]+)(/player/[^/]+)?/?");
    private static final Pattern MEDIA_META = Pattern.compile("(?:^|&)o=([^&/]+)");
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    private static StandInServer running;

    private final HttpsServer server;
    private final ExecutorService executor;
    private final List<Request> requests = new ArrayList<>();
    private final AtomicInteger sessions = new AtomicInteger();
    private volatile File dataDir;
    private boolean stopped;

    /**
     * Starts the server on the data folder; while it runs, a second call only sets the folder. A
     * server started from another class loader (Robolectric loads this class once per sandbox) is
     * stopped first, so the port is free.
     */
    public static synchronized StandInServer start(File dataDir) {
        if (running == null) {
            Object other = System.getProperties().get("standin.stop");
            if (other instanceof Runnable) {
                ((Runnable) other).run();
            }
            running = new StandInServer(dataDir);
            System.getProperties().put("standin.stop", (Runnable) running::stop);
        } else {
            running.dataDir = dataDir.getAbsoluteFile();
        }
        return running;
    }

    private StandInServer(File dataDir) {
        this.dataDir = dataDir.getAbsoluteFile();
        try {
            InetAddress loopback = InetAddress.getByAddress(new byte[] {127, 0, 0, 1});
            // the JDK's server sets SO_REUSEADDR on its socket itself
            server = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        } catch (Exception e) {
            throw new IllegalStateException("stand-in server: cannot listen on 127.0.0.1:443", e);
        }
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                System.out.println("[stand-in] error: " + e);
            } finally {
                exchange.close();
            }
        });
        server.start();
    }

    private static SSLContext sslContext() throws Exception {
        String path = System.getProperty("standin.keystore");
        if (path == null) {
            throw new IllegalStateException("system property standin.keystore is not set");
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(path)) {
            keys.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    public void stop() {
        synchronized (StandInServer.class) {
            if (running == this) {
                running = null;
            }
            if (stopped) {
                return;
            }
            stopped = true;
        }
        server.stop(0);
        executor.shutdownNow();
    }

    /** A snapshot of the requests recorded so far. */
    public List<Request> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod().toUpperCase(Locale.ROOT);
        String host = hostOf(exchange);
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        Map<String, String> headers = lowerCaseHeaders(exchange.getRequestHeaders());
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        System.out.println("[stand-in] " + method + " " + host + " " + path);

        boolean hasBody = method.equals("POST") || method.equals("PUT") || method.equals("PATCH");
        if (hasBody || headers.containsKey("x-http-method-override") || !body.isEmpty()) {
            synchronized (requests) {
                requests.add(new Request(method, host, path, query, body, headers));
            }
        }

        if (path.startsWith("/license") || path.startsWith("/licence")) {
            sendJson(exchange, 403, "{\"code\":2005,\"message\":\"licence refused by the stand-in server\"}");
        } else if (hasBody && path.equals("/api/session")) {
            sendJson(exchange, 200, "{\"id\":\"s" + sessions.incrementAndGet() + "\"}");
        } else if (hasBody) {
            sendJson(exchange, 200, "{}");
        } else if (method.equals("GET") || method.equals("HEAD")) {
            Matcher meta = META.matcher(path);
            Matcher mediaMeta = MEDIA_META.matcher(query == null ? "" : query);
            File file = meta.matches() ? dataFile("/meta/" + meta.group(1) + ".json")
                    : path.equals("/a/") && mediaMeta.find() ? dataFile("/a/" + videoIdOf(mediaMeta.group(1))) : dataFile(path);
            if (file == null) {
                sendJson(exchange, 404, "{\"message\":\"not found\"}");
            } else {
                sendFile(exchange, file, method.equals("HEAD"));
            }
        } else {
            sendJson(exchange, 405, "{\"message\":\"method not allowed\"}");
        }
    }

    /** The video id in a playback info (base64 of {"videoId":..}), or the value itself. */
    private static String videoIdOf(String playbackInfo) {
        try {
            String json = new String(Base64.getMimeDecoder().decode(URLDecoder.decode(playbackInfo, "UTF-8")), "UTF-8");
            Matcher id = Pattern.compile("\"videoId\"\\s*:\\s*\"([^\"]+)\"").matcher(json);
            return id.find() ? id.group(1) : playbackInfo;
        } catch (IllegalArgumentException | IOException e) {
            return playbackInfo;
        }
    }

    /** The file under the data folder for a request path, or null if missing or outside it. */
    private File dataFile(String path) {
        Path root = dataDir.toPath().toAbsolutePath().normalize();
        Path file = root.resolve(path.replaceFirst("^/+", "")).normalize();
        if (!file.startsWith(root) || !Files.isRegularFile(file)) {
            return null;
        }
        return file.toFile();
    }

    private static void sendFile(HttpExchange exchange, File file, boolean headOnly) throws IOException {
        long length = file.length();
        long from = 0;
        long to = length - 1;
        int status = 200;
        Headers out = exchange.getResponseHeaders();
        out.set("Content-Type", contentType(file.getName()));
        out.set("Accept-Ranges", "bytes");
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : RANGE.matcher(range.trim());
        if (m != null && m.matches()) {
            from = Long.parseLong(m.group(1));
            if (!m.group(2).isEmpty()) {
                to = Math.min(Long.parseLong(m.group(2)), length - 1);
            }
            if (from >= length || from > to) {
                out.set("Content-Range", "bytes */" + length);
                exchange.sendResponseHeaders(416, -1);
                return;
            }
            status = 206;
            out.set("Content-Range", "bytes " + from + "-" + to + "/" + length);
        }
        long count = to - from + 1;
        if (headOnly || count == 0) {
            out.set("Content-Length", Long.toString(count));
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        exchange.sendResponseHeaders(status, count);
        try (RandomAccessFile in = new RandomAccessFile(file, "r");
             OutputStream body = exchange.getResponseBody()) {
            in.seek(from);
            byte[] buffer = new byte[64 * 1024];
            while (count > 0) {
                int n = in.read(buffer, 0, (int) Math.min(buffer.length, count));
                if (n < 0) {
                    break;
                }
                body.write(buffer, 0, n);
                count -= n;
            }
        }
    }

    private static void sendJson(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        if (exchange.getRequestMethod().equalsIgnoreCase("HEAD")) {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream body = exchange.getResponseBody()) {
            body.write(bytes);
        }
    }

    private static String contentType(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".json")) return "application/json";
        if (lower.endsWith(".m3u8")) return "application/vnd.apple.mpegurl";
        if (lower.endsWith(".mpd")) return "application/dash+xml";
        if (lower.endsWith(".mp4") || lower.endsWith(".m4s")) return "video/mp4";
        if (lower.endsWith(".ts")) return "video/mp2t";
        if (lower.endsWith(".vtt")) return "text/vtt";
        if (lower.endsWith(".aac")) return "audio/aac";
        return "application/octet-stream";
    }

    private static String hostOf(HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host == null) {
            return "";
        }
        int colon = host.lastIndexOf(':');
        return colon > host.lastIndexOf(']') ? host.substring(0, colon) : host;
    }

    private static Map<String, String> lowerCaseHeaders(Headers headers) {
        Map<String, String> result = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> e : headers.entrySet()) {
            result.put(e.getKey().toLowerCase(Locale.ROOT), String.join(",", e.getValue()));
        }
        return result;
    }
}
