/*
 * STAND-IN (not part of the product): a small replacement for the program's analytics server, for
 * local runs and tests only. It serves what both parts' analytics clients call
 * (001/002 analytics/AbstractAnalyticsService, 002 analytics/pipeline/UploadOperator):
 *   GET  <prefix>/settings   the analytics settings stored for the caller's app key:
 *                            {userEnabled, bulksize, maxItemCount, analyticsEnabled}
 *   POST <prefix>            {"activities":[{timeStamp, activityName, activityData, userData}]}
 *                            with the headers Protocol-Version: 1, Authorization: Bearer <app key>
 *                            and Environment-Token: <product id>; the activities are stored as
 *                            they arrive (their fields stay encrypted with the user's key, the
 *                            stand-in holds no key) and the answer is 201.
 *   GET  <prefix>/activities the stored activities of the caller's app key, oldest first.
 * Answers of the real service that the client tells apart: 401 for an unknown app key, 400
 * "Validation of json-schema failed." for a body that is not of the shape above, 429 "Too many
 * requests within a given amount of time." when an app key sends more uploads within the window
 * than --limit allows, 500 when the activities cannot be written to the --store file.
 * The prefix is any path (e.g. /api/v0); "settings" and "activities" are its last segment.
 *
 * Start: java stubs/analytics-server/AnalyticsServer.java --port 0
 *   [--app-key KEY]... (default: the app keys the two clients' sources name)
 *   [--settings bulksize=N,maxItemCount=N,analyticsEnabled=true|false,userEnabled=true|false]
 *   [--limit N/SECONDS] (default 60/60) [--store FILE] (JSON lines, appended)
 * (prints "AnalyticsServer listening on http://127.0.0.1:<port>"); point the program at it with
 * -Dzenrodor.hosts=analytics.vendor.example=http://127.0.0.1:<port>/api/v0,analytics.service.example=http://127.0.0.1:<port>/api/v0
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AnalyticsServer {

    static final String SCHEMA_FAILED = "Validation of json-schema failed.";
    static final String TOO_MANY = "Too many requests within a given amount of time.";
    static final int PROTOCOL_VERSION = 1;

    final Set<String> appKeys = new LinkedHashSet<>();
    /** The settings the server hands out (the same for every accepted app key). */
    final Map<String, Object> settings = new LinkedHashMap<>();
    /** Stored activities per app key, as they arrived. */
    final Map<String, List<Object>> activities = new HashMap<>();
    /** Times (ms) of the recent uploads per app key, for the rate limit. */
    final Map<String, Deque<Long>> recentUploads = new HashMap<>();
    int limitCount = 60;
    long limitWindowMillis = 60_000;
    String storeFile;
    HttpServer server;

    public static void main(String[] args) throws IOException {
        int port = 0;
        AnalyticsServer analyticsServer = new AnalyticsServer();
        Set<String> keys = new LinkedHashSet<>();
        for (int i = 0; i < args.length; i++) {
            String value = i + 1 < args.length ? args[i + 1] : null;
            if ("--port".equals(args[i]) && value != null) {
                port = Integer.parseInt(value);
            } else if ("--app-key".equals(args[i]) && value != null) {
                keys.add(value);
            } else if ("--settings".equals(args[i]) && value != null) {
                for (String pair : value.split(",")) {
                    String[] kv = pair.split("=", 2);
                    String v = kv.length > 1 ? kv[1].trim() : "";
                    analyticsServer.settings.put(kv[0].trim(), v.equals("true") || v.equals("false") ? (Object) Boolean.valueOf(v) : (Object) Long.valueOf(v));
                }
            } else if ("--limit".equals(args[i]) && value != null) {
                String[] parts = value.split("/", 2);
                analyticsServer.limitCount = Integer.parseInt(parts[0]);
                analyticsServer.limitWindowMillis = Long.parseLong(parts[1]) * 1000;
            } else if ("--store".equals(args[i]) && value != null) {
                analyticsServer.storeFile = value;
            } else {
                System.err.println("usage: java AnalyticsServer.java [--port N] [--app-key KEY]... [--settings k=v,...] [--limit N/SECONDS] [--store FILE]");
                System.exit(2);
            }
            i++;
        }
        if (!keys.isEmpty()) {
            analyticsServer.appKeys.clear();
            analyticsServer.appKeys.addAll(keys);
        }
        analyticsServer.start(port);
        System.out.println("AnalyticsServer listening on http://127.0.0.1:" + analyticsServer.server.getAddress().getPort());
        System.out.flush();
    }

    AnalyticsServer() {
        // the app keys as the clients' sources name them (001 AnalyticsClient, 002 AnalyticsTracker)
        appKeys.add("<PROD_APP_KEY>");
        appKeys.add("<DEV_APP_KEY>");
        appKeys.add("{ANALYTICS_KEY}");
        appKeys.add("{DEV_ANALYTICS_KEY}");
        // collection allowed by the server; whether the user wants it stays the user's setting
        settings.put("userEnabled", false);
        settings.put("bulksize", 10L);
        settings.put("maxItemCount", 1000L);
        settings.put("analyticsEnabled", true);
    }

    void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            String last = path.substring(path.lastIndexOf('/') + 1);
            String appKey = bearer(exchange.getRequestHeaders().getFirst("Authorization"));
            if (appKey == null || !appKeys.contains(appKey)) {
                send(exchange, 401, "text/plain", "Unauthorized");
                return;
            }
            if ("GET".equals(method) && "settings".equals(last)) {
                send(exchange, 200, "application/json", Json.write(settings));
            } else if ("GET".equals(method) && "activities".equals(last)) {
                send(exchange, 200, "application/json", Json.write(activities.getOrDefault(appKey, new ArrayList<>())));
            } else if ("POST".equals(method)) {
                upload(exchange, appKey);
            } else {
                send(exchange, 405, "text/plain", "Method Not Allowed");
            }
        } catch (RuntimeException e) {
            send(exchange, 500, "text/plain", "Internal Server Error");
        }
    }

    void upload(HttpExchange exchange, String appKey) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (!String.valueOf(PROTOCOL_VERSION).equals(exchange.getRequestHeaders().getFirst("Protocol-Version"))
                || exchange.getRequestHeaders().getFirst("Environment-Token") == null) {
            send(exchange, 400, "text/plain", "Missing or unsupported protocol headers.");
            return;
        }

        // the rate limit counts every upload of the app key within the window
        long now = System.currentTimeMillis();
        Deque<Long> recent = recentUploads.computeIfAbsent(appKey, k -> new ArrayDeque<>());
        while (!recent.isEmpty() && now - recent.peekFirst() >= limitWindowMillis) {
            recent.removeFirst();
        }
        if (recent.size() >= limitCount) {
            send(exchange, 429, "text/plain", TOO_MANY);
            return;
        }
        recent.addLast(now);

        List<Object> received = validActivities(body);
        if (received == null) {
            send(exchange, 400, "text/plain", SCHEMA_FAILED);
            return;
        }
        if (storeFile != null) {
            try (OutputStream out = new FileOutputStream(storeFile, true)) {
                for (Object activity : received) {
                    out.write((Json.write(activity) + "\n").getBytes(StandardCharsets.UTF_8));
                }
            } catch (IOException e) {
                send(exchange, 500, "text/plain", "Internal Server Error");
                return;
            }
        }
        activities.computeIfAbsent(appKey, k -> new ArrayList<>()).addAll(received);
        send(exchange, 201, "text/plain", "");
    }

    /** The activities of an upload body, or null when the body is not of the expected shape. */
    @SuppressWarnings("unchecked")
    static List<Object> validActivities(String body) {
        Object parsed;
        try {
            parsed = Json.parse(body);
        } catch (IllegalArgumentException e) {
            return null;
        }
        if (!(parsed instanceof Map) || !(((Map<String, Object>) parsed).get("activities") instanceof List)) {
            return null;
        }
        List<Object> list = (List<Object>) ((Map<String, Object>) parsed).get("activities");
        if (list.isEmpty()) {
            return null;
        }
        for (Object item : list) {
            if (!(item instanceof Map)) {
                return null;
            }
            Map<String, Object> activity = (Map<String, Object>) item;
            Object name = activity.get("activityName");
            if (!(activity.get("timeStamp") instanceof Number) || !(name instanceof String) || ((String) name).isEmpty()) {
                return null;
            }
            Object data = activity.get("activityData");
            Object user = activity.get("userData");
            if ((data != null && !(data instanceof Map)) || (user != null && !(user instanceof Map))) {
                return null;
            }
        }
        return list;
    }

    static String bearer(String authorization) {
        if (authorization == null || !authorization.startsWith("Bearer ")) {
            return null;
        }
        return authorization.substring("Bearer ".length()).trim();
    }

    static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Minimal JSON reading and writing: objects as LinkedHashMap, arrays as List, numbers as Long/Double. */
    static final class Json {
        private final String s;
        private int i;

        private Json(String s) {
            this.s = s;
        }

        static Object parse(String text) {
            Json json = new Json(text);
            Object value = json.value();
            json.space();
            if (json.i != text.length()) {
                throw new IllegalArgumentException("trailing characters at " + json.i);
            }
            return value;
        }

        private void space() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
        }

        private char peek() {
            space();
            if (i >= s.length()) {
                throw new IllegalArgumentException("unexpected end");
            }
            return s.charAt(i);
        }

        private void expect(char c) {
            if (peek() != c) {
                throw new IllegalArgumentException("expected " + c + " at " + i);
            }
            i++;
        }

        private Object value() {
            char c = peek();
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                i++;
                if (peek() == '}') {
                    i++;
                    return map;
                }
                do {
                    String key = string();
                    expect(':');
                    map.put(key, value());
                } while (comma());
                expect('}');
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                i++;
                if (peek() == ']') {
                    i++;
                    return list;
                }
                do {
                    list.add(value());
                } while (comma());
                expect(']');
                return list;
            }
            if (c == '"') {
                return string();
            }
            for (String word : new String[]{"true", "false", "null"}) {
                if (s.startsWith(word, i)) {
                    i += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) {
                i++;
            }
            String number = s.substring(start, i);
            if (number.isEmpty()) {
                throw new IllegalArgumentException("unexpected " + c + " at " + start);
            }
            try {
                return number.matches("-?\\d+") ? (Object) Long.valueOf(number) : (Object) Double.valueOf(number);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("bad number " + number);
            }
        }

        private boolean comma() {
            if (peek() == ',') {
                i++;
                return true;
            }
            return false;
        }

        private String string() {
            expect('"');
            StringBuilder out = new StringBuilder();
            while (true) {
                if (i >= s.length()) {
                    throw new IllegalArgumentException("unterminated string");
                }
                char c = s.charAt(i++);
                if (c == '"') {
                    return out.toString();
                }
                if (c != '\\') {
                    out.append(c);
                    continue;
                }
                char e = s.charAt(i++);
                switch (e) {
                    case 'n': out.append('\n'); break;
                    case 't': out.append('\t'); break;
                    case 'r': out.append('\r'); break;
                    case 'b': out.append('\b'); break;
                    case 'f': out.append('\f'); break;
                    case 'u': out.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                    default: out.append(e);
                }
            }
        }

        @SuppressWarnings("unchecked")
        static String write(Object value) {
            if (value == null) {
                return "null";
            }
            if (value instanceof String) {
                StringBuilder out = new StringBuilder("\"");
                for (char c : ((String) value).toCharArray()) {
                    if (c == '"' || c == '\\') {
                        out.append('\\').append(c);
                    } else if (c < 0x20) {
                        out.append(String.format("\\u%04x", (int) c));
                    } else {
                        out.append(c);
                    }
                }
                return out.append('"').toString();
            }
            if (value instanceof Map) {
                StringBuilder out = new StringBuilder("{");
                for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) {
                    if (out.length() > 1) {
                        out.append(',');
                    }
                    out.append(write(e.getKey())).append(':').append(write(e.getValue()));
                }
                return out.append('}').toString();
            }
            if (value instanceof List) {
                StringBuilder out = new StringBuilder("[");
                for (Object item : (List<Object>) value) {
                    if (out.length() > 1) {
                        out.append(',');
                    }
                    out.append(write(item));
                }
                return out.append(']').toString();
            }
            return String.valueOf(value);
        }
    }
}
