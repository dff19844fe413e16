/*
 * STAND-IN (not part of the product): a small replacement for the program's in-app news server,
 * for local runs and tests only. It serves what 001 ui/innews/InAppNewsLoader and 002
 * ui/news/InAppNewsUtils call, and the page that the news dialog then shows:
 *   GET /l/in-app-news?platform&version&language&userId&account&firstname&lastname&country[&force=true]
 *       -> 200 with the page of the first stored news item that matches the query and that this
 *          userId has not been shown yet (it then counts as shown); with force=true (the dialog's
 *          own request) the page of the first matching item, shown or not;
 *          404 when no item matches.
 * A news item is stored at the start with its page (an HTML file) and the values it is meant for:
 * platform, language, account, country (any of them left out matches every value), and
 * minVersion/maxVersion compared with the request's version by their dot-separated numbers.
 * Items are matched in the order they were given.
 *
 * Start: java stubs/news-server/NewsServer.java --port 0 --item page=<file.html>[,platform=..][,language=..][,account=..][,country=..][,minVersion=..][,maxVersion=..]...
 * (prints "NewsServer listening on http://127.0.0.1:<port>"); point the program at it with
 * -Dzenrodor.hosts=www.news-provider.example=http://127.0.0.1:<port>,www.newsvendor.example=http://127.0.0.1:<port>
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NewsServer {

    static final Set<String> CRITERIA = Set.of("platform", "language", "account", "country", "minVersion", "maxVersion");

    /** A stored news item: its page and the values it is meant for. */
    static final class NewsItem {
        final int index;
        final Path page;
        final Map<String, String> criteria;

        NewsItem(int index, Path page, Map<String, String> criteria) {
            this.index = index;
            this.page = page;
            this.criteria = criteria;
        }

        boolean matches(Map<String, String> query) {
            for (Map.Entry<String, String> criterion : criteria.entrySet()) {
                String key = criterion.getKey();
                String asked = query.get(key.endsWith("Version") ? "version" : key);
                if (key.equals("minVersion")) {
                    if (asked == null || compareVersions(asked, criterion.getValue()) < 0) {
                        return false;
                    }
                } else if (key.equals("maxVersion")) {
                    if (asked == null || compareVersions(asked, criterion.getValue()) > 0) {
                        return false;
                    }
                } else if (asked == null || !asked.equalsIgnoreCase(criterion.getValue())) {
                    return false;
                }
            }
            return true;
        }
    }

    final List<NewsItem> items = new ArrayList<>();
    /** Per userId, the items already shown to that user. */
    final Map<String, Set<Integer>> shown = new HashMap<>();
    HttpServer server;

    public static void main(String[] args) throws IOException {
        int port = 0;
        NewsServer newsServer = new NewsServer();
        for (int i = 0; i < args.length; i++) {
            if ("--port".equals(args[i]) && i + 1 < args.length) {
                port = Integer.parseInt(args[++i]);
            } else if ("--item".equals(args[i]) && i + 1 < args.length) {
                Map<String, String> criteria = new LinkedHashMap<>();
                Path page = null;
                for (String pair : args[++i].split(",")) {
                    String[] kv = pair.split("=", 2);
                    String key = kv[0].trim();
                    String value = kv.length > 1 ? kv[1].trim() : "";
                    if (key.equals("page")) {
                        page = Paths.get(value);
                    } else if (CRITERIA.contains(key)) {
                        criteria.put(key, value);
                    } else {
                        System.err.println("unknown news item field: " + key);
                        System.exit(2);
                    }
                }
                if (page == null || !Files.isRegularFile(page)) {
                    System.err.println("--item needs page=<existing file>: " + args[i]);
                    System.exit(2);
                }
                newsServer.items.add(new NewsItem(newsServer.items.size(), page, criteria));
            } else {
                System.err.println("usage: java NewsServer.java [--port N] [--item page=<file>[,platform=..][,language=..][,account=..][,country=..][,minVersion=..][,maxVersion=..]]...");
                System.exit(2);
            }
        }
        newsServer.start(port);
        System.out.println("NewsServer listening on http://127.0.0.1:" + newsServer.server.getAddress().getPort());
        System.out.flush();
    }

    void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            if (!"GET".equals(exchange.getRequestMethod())) {
                send(exchange, 405, "Method Not Allowed".getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (!exchange.getRequestURI().getPath().endsWith("/l/in-app-news")) {
                send(exchange, 404, "Not Found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            boolean force = "true".equals(query.get("force"));
            Set<Integer> seen = shown.computeIfAbsent(String.valueOf(query.get("userId")), k -> new HashSet<>());
            for (NewsItem item : items) {
                if (item.matches(query) && (force || !seen.contains(item.index))) {
                    if (!force) {
                        seen.add(item.index);
                    }
                    exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
                    send(exchange, 200, Files.readAllBytes(item.page));
                    return;
                }
            }
            send(exchange, 404, "No news".getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            send(exchange, 500, "Internal Server Error".getBytes(StandardCharsets.UTF_8));
        }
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

    static void send(HttpExchange exchange, int status, byte[] bytes) throws IOException {
        if (!exchange.getResponseHeaders().containsKey("Content-Type")) {
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        }
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
