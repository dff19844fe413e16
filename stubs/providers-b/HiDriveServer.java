/*
 * STAND-IN (not part of the product): a small replacement for the HiDrive 2.1 API (Strato HiDrive,
 * and MagentaCLOUD's API host, which speaks the same API), for local runs and tests only, over a
 * folder on this machine's disk (--root; the API's "/" is that folder). Only the calls and fields
 * the program's HiDrive clients send and read (001 network/error StratoAccount,
 * AbstractStratoStorage, StratoRootOperator; 002 cloud/services/hidrive):
 *   /hidrive/oauth    oauth2/authorize redirects (302) to redirect_uri?code=..&state=..;
 *                     oauth2/token answers grant_type authorization_code / refresh_token (and
 *                     MagentaCLOUD's compact_token) with {access_token, refresh_token,
 *                     token_type, expires_in, alias, userid}
 *   /hidrive/idm      MagentaCLOUD's Telekom IDM (accounts.login.idm.telekom.com): oauth2/auth
 *                     redirects with a code; oauth2/tokens answers the code / an IDM refresh token,
 *                     and with scope hidrive_auth hands out the compact token for oauth2/token
 *   /hidrive/api      2.1/dir (GET list with members, POST create, DELETE [recursive]),
 *                     2.1/dir/{copy,move,rename}, 2.1/file (POST upload new, PUT overwrite,
 *                     GET download, DELETE), 2.1/file/{copy,move,rename}, 2.1/meta, 2.1/user/me,
 *                     2.1/zone
 * Items are named by absolute paths (query parameters path, dir + name, src + dst), or by paths
 * under "root/", which names the same top ("root/public" is /public, the folder that 001's HiDrive
 * operator adds to the home listing as "Public"); replies are
 * HiDrive item objects {name, path, type ("file"/"dir"), size, ctime, mtime[, members]}; errors
 * are {"code": "<status>", "msg": "..."} with HiDrive's statuses (401 without a token this stand-in
 * issued, 404, 409 when the target exists, 400 for a missing parameter). The bearer is taken
 * Base64-encoded, the form the clients of both parts keep and send. The user's home is
 * /users/zenrodor; it and /public are created on start.
 *
 * Start: java stubs/providers-b/HiDriveServer.java --port 0 --root <folder> [--redirect-uri <uri>]
 * (the app's registered redirect URI, where the authorize page sends a request that names none,
 * as 002's HiDrive sign-in does)
 * It prints "HiDriveServer listening on http://127.0.0.1:<port>" and then the -Dzenrodor.hosts
 * value that points the program's HiDrive hosts at it.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

public class HiDriveServer {

    static final String HOME = "/users/zenrodor";
    static final long QUOTA = 10L * 1024 * 1024 * 1024;

    private final Set<String> accessTokens = ConcurrentHashMap.newKeySet();
    private final Set<String> refreshTokens = ConcurrentHashMap.newKeySet();
    private final Set<String> codes = ConcurrentHashMap.newKeySet();
    private final Set<String> idmRefreshTokens = ConcurrentHashMap.newKeySet();
    private final Set<String> compactTokens = ConcurrentHashMap.newKeySet();
    private final SecureRandom random = new SecureRandom();
    private Path root;
    private HttpServer server;
    private String base;
    /** the redirect URI registered for the app: the authorize page's target when a request names none */
    private static String registeredRedirectUri;

    public static void main(String[] args) throws IOException {
        int port = 0;
        String root = null;
        for (int i = 0; i < args.length; i++) {
            if ("--port".equals(args[i]) && i + 1 < args.length) {
                port = Integer.parseInt(args[++i]);
            } else if ("--root".equals(args[i]) && i + 1 < args.length) {
                root = args[++i];
            } else if ("--redirect-uri".equals(args[i]) && i + 1 < args.length) {
                registeredRedirectUri = args[++i];
            } else {
                root = null;
                break;
            }
        }
        if (root == null) {
            System.err.println("usage: java HiDriveServer.java [--port N] --root FOLDER [--redirect-uri URI]");
            System.exit(2);
        }
        HiDriveServer hiDrive = new HiDriveServer();
        hiDrive.start(port, Paths.get(root));
        System.out.println("HiDriveServer listening on " + hiDrive.base);
        System.out.println("-Dzenrodor.hosts=" + hiDrive.hostsSetting());
        System.out.flush();
    }

    void start(int port, Path folder) throws IOException {
        Files.createDirectories(folder.resolve(HOME.substring(1)));
        Files.createDirectories(folder.resolve("public"));
        root = folder.toRealPath();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The value of the program's host setting for the hosts this stand-in serves. */
    String hostsSetting() {
        return "www.hidrive.strato.com=" + base + "/hidrive/oauth"
                + ",api.hidrive.strato.com=" + base + "/hidrive/api"
                + ",api.magentacloud.de=" + base + "/hidrive/api"
                + ",www.magentacloud.de=" + base + "/hidrive/oauth"
                + ",accounts.login.idm.telekom.com=" + base + "/hidrive/idm";
    }

    /** An error the reply carries as HiDrive's {code, msg}. */
    static final class ApiError extends Exception {
        final int status;

        ApiError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (System.getenv("PROVIDER_SERVER_LOG") != null) {
                System.err.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            }
            if (path.startsWith("/hidrive/oauth/")) {
                oauth(exchange, path.substring("/hidrive/oauth/".length()));
            } else if (path.startsWith("/hidrive/idm/")) {
                idm(exchange, path.substring("/hidrive/idm/".length()));
            } else if (path.startsWith("/hidrive/api/2.1/")) {
                String auth = exchange.getRequestHeaders().getFirst("Authorization");
                if (auth == null || !auth.startsWith("Bearer ") || !accessTokens.contains(token(auth.substring(7)))) {
                    throw new ApiError(401, "Unauthorized");
                }
                api(exchange, path.substring("/hidrive/api/2.1/".length()), query(exchange.getRequestURI().getRawQuery()));
            } else {
                throw new ApiError(404, "Not Found");
            }
        } catch (ApiError e) {
            send(exchange, e.status, "{\"code\":\"" + e.status + "\",\"msg\":" + json(e.getMessage()) + "}");
        } catch (Exception e) {
            send(exchange, 500, "{\"code\":\"500\",\"msg\":" + json(String.valueOf(e)) + "}");
        } finally {
            exchange.close();
        }
    }

    // ---- OAuth front ----

    private void oauth(HttpExchange exchange, String path) throws Exception {
        if (path.endsWith("authorize")) {
            Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
            String redirect = q.getOrDefault("redirect_uri", registeredRedirectUri);
            if (redirect == null || q.get("client_id") == null) {
                throw new ApiError(400, "invalid_request");
            }
            String code = newToken("code");
            codes.add(code);
            String location = redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code
                    + (q.containsKey("state") ? "&state=" + URLEncoder.encode(q.get("state"), StandardCharsets.UTF_8) : "");
            exchange.getResponseHeaders().add("Location", location);
            exchange.sendResponseHeaders(302, -1);
        } else if (path.endsWith("token")) {
            Map<String, String> form = query(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String grant = form.get("grant_type");
            boolean valid = "authorization_code".equals(grant) && codes.remove(form.get("code"))
                    || "refresh_token".equals(grant) && refreshTokens.contains(form.get("refresh_token"))
                    || "compact_token".equals(grant) && compactTokens.remove(form.get("compact_token"));
            if (!valid) {
                send(exchange, 400, "{\"error\":\"invalid_grant\",\"error_description\":\"invalid grant\"}");
                return;
            }
            String access = newToken("at");
            String refresh = "refresh_token".equals(grant) ? form.get("refresh_token") : newToken("rt");
            accessTokens.add(access);
            refreshTokens.add(refresh);
            send(exchange, 200, "{\"access_token\":\"" + access + "\",\"refresh_token\":\"" + refresh
                    + "\",\"token_type\":\"Bearer\",\"expires_in\":3600,\"alias\":\"zenrodor\",\"userid\":\"1.1\"}");
        } else {
            throw new ApiError(404, "Not Found");
        }
    }

    /**
     * MagentaCLOUD's first step, the Telekom IDM: oauth2/auth redirects with a code; oauth2/tokens
     * answers the code or an IDM refresh token with IDM tokens, and an IDM refresh token with the
     * scope hidrive_auth with a compact token, which www.magentacloud.de/oauth2/token
     * (grant_type compact_token) takes for the HiDrive tokens.
     */
    private void idm(HttpExchange exchange, String path) throws Exception {
        if (path.equals("oauth2/auth")) {
            oauth(exchange, "authorize");
            return;
        }
        if (!path.equals("oauth2/tokens") || !exchange.getRequestMethod().equals("POST")) {
            throw new ApiError(404, "Not Found");
        }
        Map<String, String> form = query(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String grant = form.get("grant_type");
        if (form.get("client_id") == null || form.get("client_secret") == null
                || !("authorization_code".equals(grant) && codes.remove(form.get("code"))
                || "refresh_token".equals(grant) && idmRefreshTokens.contains(form.get("refresh_token")))) {
            send(exchange, 400, "{\"error\":\"invalid_grant\",\"error_description\":\"invalid grant\"}");
            return;
        }
        String access;
        if ("refresh_token".equals(grant) && "hidrive_auth".equals(form.get("scope"))) {
            access = newToken("compact");
            compactTokens.add(access);
        } else {
            access = newToken("idm-at");
        }
        String refresh = "refresh_token".equals(grant) ? form.get("refresh_token") : newToken("idm-rt");
        idmRefreshTokens.add(refresh);
        send(exchange, 200, "{\"access_token\":\"" + access + "\",\"refresh_token\":\"" + refresh
                + "\",\"token_type\":\"Bearer\",\"expires_in\":3600,\"id_token\":\"" + newToken("id") + "\"}");
    }

    /** the clients send the access token Base64-encoded (as they store it) */
    private static String token(String bearer) {
        try {
            return new String(Base64.getDecoder().decode(bearer), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    private String newToken(String kind) {
        return kind + "-" + Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
    }

    // ---- HiDrive 2.1 ----

    private void api(HttpExchange exchange, String call, Map<String, String> q) throws Exception {
        String method = exchange.getRequestMethod();
        switch (method + " " + call) {
            case "GET user/me":
                send(exchange, 200, "{\"alias\":\"zenrodor\",\"home\":\"" + HOME + "\",\"language\":\"de\",\"email\":\"zenrodor@localhost\"}");
                return;
            case "GET zone": {
                long used;
                try (Stream<Path> files = Files.walk(root)) {
                    used = files.filter(Files::isRegularFile).mapToLong(p -> p.toFile().length()).sum();
                }
                send(exchange, 200, "[{\"path\":\"" + HOME + "\",\"quota\":" + QUOTA + ",\"used\":" + used
                        + ",\"available\":" + (QUOTA - used) + "}]");
                return;
            }
            case "GET meta":
                send(exchange, 200, item(existing(need(q, "path"))));
                return;
            case "GET dir": {
                Path dir = existing(need(q, "path"));
                if (!Files.isDirectory(dir)) {
                    throw new ApiError(404, "Not Found");
                }
                send(exchange, 200, item(dir));
                return;
            }
            case "POST dir": {
                Path dir = target(need(q, "path"));
                Files.createDirectory(dir);
                send(exchange, 201, item(dir));
                return;
            }
            case "DELETE dir": {
                Path dir = existing(need(q, "path"));
                if (!Files.isDirectory(dir) || dir.equals(root)) {
                    throw new ApiError(404, "Not Found");
                }
                try (Stream<Path> children = Files.list(dir)) {
                    if (children.findAny().isPresent() && !"true".equals(q.get("recursive"))) {
                        throw new ApiError(409, "Directory not empty");
                    }
                }
                delete(dir);
                send(exchange, 204, null);
                return;
            }
            case "POST file": {
                Path dir = existing(need(q, "dir"));
                Path file = dir.resolve(name(need(q, "name")));
                if (Files.exists(file)) {
                    throw new ApiError(409, "Conflict");
                }
                receive(exchange, file);
                send(exchange, 201, item(file));
                return;
            }
            case "PUT file": {
                Path dir = existing(need(q, "dir"));
                Path file = dir.resolve(name(need(q, "name")));
                if (Files.isDirectory(file)) {
                    throw new ApiError(409, "Conflict");
                }
                receive(exchange, file);
                send(exchange, 200, item(file));
                return;
            }
            case "GET file": {
                Path file = existing(need(q, "path"));
                if (!Files.isRegularFile(file)) {
                    throw new ApiError(404, "Not Found");
                }
                exchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
                exchange.sendResponseHeaders(200, Files.size(file) == 0 ? -1 : Files.size(file));
                try (OutputStream out = exchange.getResponseBody()) {
                    Files.copy(file, out);
                }
                return;
            }
            case "DELETE file": {
                Path file = existing(need(q, "path"));
                if (!Files.isRegularFile(file)) {
                    throw new ApiError(404, "Not Found");
                }
                Files.delete(file);
                send(exchange, 204, null);
                return;
            }
            case "POST file/copy":
            case "POST dir/copy":
            case "POST file/move":
            case "POST dir/move": {
                boolean folder = call.startsWith("dir");
                Path source = existing(need(q, "src"));
                if (Files.isDirectory(source) != folder) {
                    throw new ApiError(404, "Not Found");
                }
                Path destination = target(need(q, "dst"));
                if (call.endsWith("copy")) {
                    copy(source, destination);
                } else {
                    Files.move(source, destination);
                }
                send(exchange, 200, item(destination));
                return;
            }
            case "POST file/rename":
            case "POST dir/rename": {
                Path source = existing(need(q, "path"));
                if (Files.isDirectory(source) != call.startsWith("dir")) {
                    throw new ApiError(404, "Not Found");
                }
                Path destination = source.resolveSibling(name(need(q, "name")));
                if (Files.exists(destination)) {
                    throw new ApiError(409, "Conflict");
                }
                Files.move(source, destination);
                send(exchange, 200, item(destination));
                return;
            }
            default:
                throw new ApiError(404, "Not Found");
        }
    }

    private static String need(Map<String, String> q, String key) throws ApiError {
        String value = q.get(key);
        if (value == null || value.isEmpty()) {
            throw new ApiError(400, "missing parameter " + key);
        }
        return value;
    }

    private static String name(String name) throws ApiError {
        if (name.contains("/") || name.equals(".") || name.equals("..")) {
            throw new ApiError(422, "invalid name");
        }
        return name;
    }

    /** the disk path of an API path (absolute or under root/), kept inside the root */
    private Path resolve(String apiPath) throws ApiError {
        Path path = root.resolve(apiPath.replaceFirst("^(root)?/+", "")).normalize();
        if (!path.startsWith(root)) {
            throw new ApiError(400, "invalid path");
        }
        return path;
    }

    private Path existing(String apiPath) throws ApiError {
        Path path = resolve(apiPath);
        if (!Files.exists(path)) {
            throw new ApiError(404, "Not Found");
        }
        return path;
    }

    /** a path to create: its parent exists and it does not */
    private Path target(String apiPath) throws ApiError {
        Path path = resolve(apiPath);
        if (path.equals(root) || !Files.isDirectory(path.getParent())) {
            throw new ApiError(404, "Not Found");
        }
        if (Files.exists(path)) {
            throw new ApiError(409, "Conflict");
        }
        return path;
    }

    private static void receive(HttpExchange exchange, Path file) throws IOException {
        Path part = file.resolveSibling("." + file.getFileName() + ".upload");
        try (InputStream in = exchange.getRequestBody()) {
            Files.copy(in, part, StandardCopyOption.REPLACE_EXISTING);
        }
        Files.move(part, file, StandardCopyOption.REPLACE_EXISTING);
    }

    private static void copy(Path source, Path destination) throws IOException {
        try (Stream<Path> paths = Files.walk(source)) {
            for (Path p : (Iterable<Path>) paths::iterator) {
                Path to = destination.resolve(source.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(to);
                } else {
                    Files.copy(p, to);
                }
            }
        }
    }

    private static void delete(Path folder) throws IOException {
        try (Stream<Path> paths = Files.walk(folder)) {
            for (Path p : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator) {
                Files.delete(p);
            }
        }
    }

    private String apiPath(Path path) {
        return "/" + root.relativize(path).toString().replace('\\', '/');
    }

    /** a HiDrive item object; a directory carries its members */
    private String item(Path path) throws IOException {
        StringBuilder json = new StringBuilder(fields(path));
        if (Files.isDirectory(path)) {
            List<String> members = new ArrayList<>();
            try (Stream<Path> children = Files.list(path)) {
                for (Path child : (Iterable<Path>) children.sorted()::iterator) {
                    if (!child.getFileName().toString().endsWith(".upload")) {
                        members.add("{" + fields(child) + "}");
                    }
                }
            }
            json.append(",\"members\":[").append(String.join(",", members)).append("]");
        }
        return "{" + json + "}";
    }

    private String fields(Path path) throws IOException {
        BasicFileAttributes attributes = Files.readAttributes(path, BasicFileAttributes.class);
        boolean dir = attributes.isDirectory();
        String name = path.equals(root) ? "" : path.getFileName().toString();
        return "\"name\":" + json(name) + ",\"path\":" + json(apiPath(path)) + ",\"type\":\"" + (dir ? "dir" : "file")
                + "\",\"size\":" + (dir ? 0 : attributes.size())
                + ",\"ctime\":" + attributes.creationTime().toMillis() / 1000
                + ",\"mtime\":" + attributes.lastModifiedTime().toMillis() / 1000;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> result = new HashMap<>();
        if (raw == null || raw.isEmpty()) {
            return result;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            result.put(key, value);
        }
        return result;
    }

    private static String json(String s) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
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

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        if (body == null) {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
