/*
 * STAND-IN (not part of the product): a small replacement for the program's update-check server,
 * for local runs and tests only. It serves what ui/util/update/UpdateUtils.checkUpdate calls:
 *   GET /ptc/update.php?platform_id=100|101|102&hwid&osVersion&lang&appVersion&netVersion&force
 *       -> 200 {"version","url","signature"} when the release stored for platform_id is newer
 *          than appVersion (or force=true and a release is stored), else 200 {} (no update)
 *   GET /download/<platform_id>/<version> -> the stored release file
 * A release is a file given at the start; url points at its download here and signature is the
 * Base64 SHA-256 of its bytes. Versions compare by their dot-separated numbers (2.10 > 2.9).
 * Missing platform_id or appVersion: 400.
 *
 * Start: java stubs/update-server/UpdateServer.java --port 0 --release <platform_id>=<version>=<file>...
 * (prints "UpdateServer listening on http://127.0.0.1:<port>"); point the program at it with
 * -Dzenrodor.hosts=www.vendor.example=http://127.0.0.1:<port> (the account server's web pages use the
 * same host: with both stand-ins running, only the one mapped is reached)
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

public class UpdateServer {

    /** A stored release of one platform. */
    static final class Release {
        final String version;
        final Path file;

        Release(String version, Path file) {
            this.version = version;
            this.file = file;
        }
    }

    final Map<String, Release> releases = new HashMap<>();
    HttpServer server;

    public static void main(String[] args) throws IOException {
        int port = 0;
        UpdateServer updateServer = new UpdateServer();
        for (int i = 0; i < args.length; i++) {
            if ("--port".equals(args[i]) && i + 1 < args.length) {
                port = Integer.parseInt(args[++i]);
            } else if ("--release".equals(args[i]) && i + 1 < args.length) {
                String[] parts = args[++i].split("=", 3);
                if (parts.length < 3 || !Files.isRegularFile(Paths.get(parts[2]))) {
                    System.err.println("--release needs <platform_id>=<version>=<existing file>: " + args[i]);
                    System.exit(2);
                }
                updateServer.releases.put(parts[0], new Release(parts[1], Paths.get(parts[2])));
            } else {
                System.err.println("usage: java UpdateServer.java [--port N] [--release <platform_id>=<version>=<file>]...");
                System.exit(2);
            }
        }
        updateServer.start(port);
        System.out.println("UpdateServer listening on http://127.0.0.1:" + updateServer.server.getAddress().getPort());
        System.out.flush();
    }

    void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (!"GET".equals(exchange.getRequestMethod())) {
                send(exchange, 405, "text/plain", "Method Not Allowed".getBytes(StandardCharsets.UTF_8));
            } else if (path.endsWith("/ptc/update.php")) {
                check(exchange, query(exchange.getRequestURI().getRawQuery()));
            } else if (path.startsWith("/download/")) {
                download(exchange, path.substring("/download/".length()).split("/"));
            } else {
                send(exchange, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException | NoSuchAlgorithmException e) {
            send(exchange, 500, "text/plain", "Internal Server Error".getBytes(StandardCharsets.UTF_8));
        }
    }

    void check(HttpExchange exchange, Map<String, String> query) throws IOException, NoSuchAlgorithmException {
        String platform = query.get("platform_id");
        String appVersion = query.get("appVersion");
        if (platform == null || appVersion == null) {
            send(exchange, 400, "text/plain", "platform_id and appVersion are required".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Release release = releases.get(platform);
        boolean force = "true".equals(query.get("force"));
        if (release == null || (!force && compareVersions(release.version, appVersion) <= 0)) {
            send(exchange, 200, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host == null) {
            host = "127.0.0.1:" + server.getAddress().getPort();
        }
        String url = "http://" + host + "/download/" + platform + "/" + release.version;
        String signature = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(release.file)));
        String json = "{\"version\":\"" + release.version + "\",\"url\":\"" + url + "\",\"signature\":\"" + signature + "\"}";
        send(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    void download(HttpExchange exchange, String[] parts) throws IOException {
        Release release = parts.length == 2 ? releases.get(parts[0]) : null;
        if (release == null || !release.version.equals(parts[1])) {
            send(exchange, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, "application/octet-stream", Files.readAllBytes(release.file));
    }

    /** Compares dot-separated version numbers; a missing or non-numeric part counts as 0. */
    static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length ? number(x[i]) : 0;
            long q = i < y.length ? number(y[i]) : 0;
            if (p != q) {
                return Long.compare(p, q);
            }
        }
        return 0;
    }

    static long number(String part) {
        String digits = part.replaceAll("\\D.*$", "");
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }

    static Map<String, String> query(String rawQuery) {
        Map<String, String> result = new HashMap<>();
        if (rawQuery == null) {
            return result;
        }
        for (String pair : rawQuery.split("&")) {
            String[] kv = pair.split("=", 2);
            result.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return result;
    }

    static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type.startsWith("text/") || type.endsWith("json") ? type + "; charset=UTF-8" : type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
