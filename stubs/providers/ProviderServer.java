/*
 * STAND-IN (not part of the product): a small replacement for the cloud providers of group A
 * (Dropbox, Box, Google Drive, OneDrive personal / for Business / Microsoft Graph) and of group B
 * (Egnyte, Yandex Disk, Orange, hubiC, Amazon Cloud Drive), for local runs
 * and tests only. One process serves every provider on its own path prefix, each module over the
 * same folder on this machine's disk (--root), and only the calls and fields the program's
 * clients send and read (001 dropbox, box, googledrive, onedrive, onedrive2; 002 box/auth, drive,
 * f/onedrive, storage/services/dropbox):
 *   /oauth/...        the OAuth front of all of them: a path ending in authorize, auth, oa,
 *                     oauth20_authorize.srf redirects (302) to redirect_uri?code=..&state=..;
 *                     a path ending in token or oauth20_token.srf answers grant_type
 *                     authorization_code / refresh_token with {access_token, refresh_token, ...},
 *                     under any prefix (Dropbox's stands on its API host)
 *   /dropbox/api      Dropbox API v2 files/{list_folder[/continue], get_metadata, create_folder,
 *                     copy, move, delete}, users/{get_current_account, get_space_usage}
 *   /dropbox/content  files/upload_session/{start, append_v2, finish}, files/download (argument
 *                     in the arg query parameter or the Dropbox-API-Arg header)
 *   /box/api          Box 2.0 folders[/{id}[/items, /copy]], files/{id}[/content, /copy],
 *                     users/me; /box/upload: api/2.0/files[/{id}]/content (multipart)
 *   /google           Drive v3 and v2: drive/v3|v2/files[/{id}[/copy]], about, teamdrives, and
 *                     upload/drive/v3|v2/files[/{id}]?uploadType=multipart
 *   /onedrive         the OneDrive item API (base .../v1.0 for personal, /onedrive/v2.0 for
 *                     Business): drives[/{d}[/root, /items/{i}[/children, /content, /copy,
 *                     /action.copy, :/{name}:/content|createUploadSession|upload.createSession]]],
 *                     with upload sessions (Content-Range PUTs) and an async copy monitor
 *                     (Location); the same under me/; /discovery: me/services for Business,
 *                     which names the tenant's SharePoint host; /sharepoint: SharePoint Online
 *                     ([site]/_api/v2.0 item API, _api/search/query, _api/web/webs).
 * and of group B (001 f/e/egnyte, f/e/yandex, f/e/m/orange, storage/provider/hubic,
 * storage/amazon; 002 egnyte, storage/provider/amazon):
 *   /egnyte           Egnyte public API v1 on the host <domain>.egnyte.com (the printed setting
 *                     maps the domain "zenrodor"): puboauth/token, the implicit grant (302 to
 *                     redirect_uri#access_token=..); pubapi/v1/fs/<path> (GET with list_content,
 *                     POST actions add_folder / copy / move with destination, DELETE) and
 *                     pubapi/v1/fs-content/<path> (POST upload, GET download)
 *   /yandex           Yandex Disk REST v1 (Authorization: OAuth <token>): disk, disk/resources
 *                     (GET with _embedded paging, PUT folder, DELETE), resources/upload and
 *                     /download (links back to /yandex/link/..), resources/copy and /move
 *                     (from, path); login.yandex.ru info
 *   /orange           Orange cloud v1: cloud/v1/folders[/{id}] (list, create, POST name /
 *                     parentFolderId + clone = rename / copy / move, DELETE), files/{id} (the same,
 *                     GET with downloadUrl), the upload files/content?name&folder on
 *                     cloudapi.orange.com (a name in use gets a free one); userdetails; root "Lw"
 *   /hubic            hubiC 1.0/account, account/usage, account/credentials (a Swift token and
 *                     the endpoint /hubic/swift/v1/AUTH_stand-in) and the Swift object calls on
 *                     the container "default" (PUT, GET, DELETE, COPY with Destination, folder
 *                     markers of type application/directory, listing with prefix and delimiter)
 *   /amazon           Amazon Cloud Drive v1: account/endpoint (metadataUrl, contentUrl),
 *                     nodes[?filters=isRoot:true], nodes/{id}[/children], PATCH (name, parents),
 *                     POST nodes (folder; multipart upload on the content URL), nodes/{id}/content
 *                     (PUT new content, GET), trash/{id}, account/quota; the root node is "0"
 *   /sugarsync        SugarSync's XML API: app-authorization and authorization (tokens in
 *                     Location), user, the user's folders collection (the root), folder/{id}
 *                     [/contents] (GET, POST folder / file / fileCopy, PUT displayName / parent,
 *                     DELETE), file/{id}[/data, /version]; resources are named by their URLs
 * A token is valid until POST /_stub/expire-tokens, after which every API answers 401 until the
 * client refreshes. Reply errors have each provider's shape (Dropbox 409 tagged errors, Box
 * {type:error, code}, Drive {error:{errors, code, message}}, OneDrive {error:{code, message}},
 * Egnyte {errors:[{code, description}]}, Yandex {message, description, error}, Orange {code,
 * message, description}, Amazon {code, message, logref}).
 *
 * Start: java stubs/providers/ProviderServer.java --port 0 --root <folder>
 * (with the environment variable PROVIDER_SERVER_LOG naming a file, each request is logged there)
 * It prints "ProviderServer listening on http://127.0.0.1:<port>" and then the -Dzenrodor.hosts
 * value that points the program's provider hosts at it.
 */

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ProviderServer {

    static final long QUOTA = 15L * 1024 * 1024 * 1024;
    static final String DRIVE_ID = "b!stubdrive";
    static final String FOLDER_MIME = "application/vnd.google-apps.folder";
    /** the Egnyte domain whose host the printed setting maps (any other maps to /egnyte as well) */
    static final String EGNYTE_DOMAIN = "zenrodor";
    /** the SharePoint tenant: its hosts <tenant>-my.sharepoint.com (Business) and <tenant>.sharepoint.com (sites) */
    static final String SHAREPOINT_TENANT = "zenrodor";

    final SecureRandom random = new SecureRandom();
    final Map<String, String> codes = new HashMap<>();
    final Set<String> accessTokens = new HashSet<>();
    final Set<String> refreshTokens = new HashSet<>();
    final Map<String, UploadSessionState> uploads = new HashMap<>();
    final Map<String, String> copyResults = new HashMap<>();
    Tree tree;
    HttpServer server;
    String base;

    /** An error reply: status, the body in the provider's shape, and extra headers. */
    static final class Reply extends Exception {
        final int status;
        final Object body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply(int status, Object body) {
            super(null, null, false, false);
            this.status = status;
            this.body = body;
        }

        Reply header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    /** An upload session of Dropbox (offset, no target yet) or OneDrive (target folder and name). */
    static final class UploadSessionState {
        final ByteArrayOutputStream data = new ByteArrayOutputStream();
        String parentRel;
        String name;
        boolean replace;
    }

    public static void main(String[] args) throws IOException {
        int port = 0;
        String root = null;
        for (int i = 0; i < args.length; i++) {
            if ("--port".equals(args[i]) && i + 1 < args.length) {
                port = Integer.parseInt(args[++i]);
            } else if ("--root".equals(args[i]) && i + 1 < args.length) {
                root = args[++i];
            } else {
                System.err.println("usage: java ProviderServer.java [--port N] --root FOLDER");
                System.exit(2);
            }
        }
        if (root == null) {
            System.err.println("usage: java ProviderServer.java [--port N] --root FOLDER");
            System.exit(2);
        }
        ProviderServer providerServer = new ProviderServer();
        providerServer.start(port, Paths.get(root));
        System.out.println("ProviderServer listening on " + providerServer.base);
        System.out.println("-Dzenrodor.hosts=" + providerServer.hostsSetting());
        System.out.flush();
    }

    void start(int port, Path root) throws IOException {
        Files.createDirectories(root);
        tree = new Tree(root.toRealPath());
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The value of the program's host setting for the hosts this stand-in serves. */
    String hostsSetting() {
        String[][] pairs = {
                {"www.dropbox.com", "/oauth"}, {"api.dropboxapi.com", "/dropbox/api"}, {"content.dropboxapi.com", "/dropbox/content"},
                {"www.box.com", "/oauth"}, {"account.box.com", "/oauth"}, {"api.box.com", "/box/api"}, {"upload.box.com", "/box/upload"},
                {"accounts.google.com", "/oauth"}, {"oauth2.googleapis.com", "/oauth"}, {"www.googleapis.com", "/google"},
                {"login.live.com", "/oauth"}, {"login.microsoftonline.com", "/oauth"}, {"login.microsoftonline.de", "/oauth"},
                {"api.onedrive.com", "/onedrive"},
                {"graph.microsoft.com", "/onedrive"}, {"graph.microsoft.de", "/onedrive"}, {"api.office.com", "/discovery"},
                {SHAREPOINT_TENANT + "-my.sharepoint.com", "/sharepoint"}, {SHAREPOINT_TENANT + ".sharepoint.com", "/sharepoint"},
                {EGNYTE_DOMAIN + ".egnyte.com", "/egnyte"},
                {"oauth.yandex.com", "/oauth"}, {"cloud-api.yandex.net", "/yandex/api"}, {"login.yandex.ru", "/yandex/login"},
                {"api.orange.com", "/orange/api"}, {"cloudapi.orange.com", "/orange/content"},
                {"api.hubic.com", "/hubic/api"},
                {"www.amazon.com", "/oauth"}, {"api.amazon.com", "/oauth"}, {"drive.amazonaws.com", "/amazon/drive"},
                {"api.sugarsync.com", "/sugarsync"},
        };
        StringBuilder sb = new StringBuilder();
        for (String[] pair : pairs) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(pair[0]).append('=').append(base).append(pair[1]);
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------------------------------------
    // dispatch

    synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            if (System.getenv("PROVIDER_SERVER_LOG") != null) {
                Files.writeString(Paths.get(System.getenv("PROVIDER_SERVER_LOG")), method + " " + exchange.getRequestURI() + "\n",
                        java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
            }
            List<String> segments = new ArrayList<>();
            for (String s : exchange.getRequestURI().getRawPath().split("/")) {
                if (!s.isEmpty()) {
                    segments.add(URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8));
                }
            }
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            byte[] body = readAll(exchange.getRequestBody());
            if (segments.isEmpty()) {
                throw new Reply(404, "not found");
            }
            String module = segments.get(0);
            List<String> rest = segments.subList(1, segments.size());
            String last = segments.get(segments.size() - 1);
            if ("POST".equals(method) && (last.equals("token") || last.equals("oauth20_token.srf"))) {
                // token endpoints also stand on API hosts (api.dropboxapi.com/oauth2/token)
                handleOAuth(exchange, method, segments, query, body);
                return;
            }
            switch (module) {
                case "_stub":
                    accessTokens.clear();
                    send(exchange, 204, null, null);
                    return;
                case "oauth":
                    handleOAuth(exchange, method, rest, query, body);
                    return;
                case "upload-session":
                    handleOneDriveUploadPut(exchange, method, rest, body);
                    return;
                case "copy-monitor":
                    sendJson(exchange, 200, monitor(rest.get(0)));
                    return;
                default:
                    break;
            }
            switch (module) {
                case "dropbox":
                    checkToken(exchange, 401, dropboxExpired());
                    handleDropbox(exchange, rest, query, body);
                    return;
                case "box":
                    checkToken(exchange, 401, null);
                    handleBox(exchange, method, rest, query, body);
                    return;
                case "google":
                    checkToken(exchange, 401, driveError(401, "authError", "Invalid Credentials"));
                    handleDrive(exchange, method, rest, query, body);
                    return;
                case "egnyte":
                    handleEgnyte(exchange, method, rest, query, body);
                    return;
                case "yandex":
                    handleYandex(exchange, method, rest, query, body);
                    return;
                case "orange":
                    handleOrange(exchange, method, rest, query, body);
                    return;
                case "hubic":
                    handleHubic(exchange, method, rest, query, body);
                    return;
                case "amazon":
                    handleAmazon(exchange, method, rest, query, body);
                    return;
                case "sugarsync":
                    handleSugarSync(exchange, method, rest, body);
                    return;
                case "sharepoint":
                    checkToken(exchange, 401, oneDriveError("unauthenticated", "Unauthenticated"));
                    handleSharePoint(exchange, method, rest, query, body);
                    return;
                case "onedrive":
                case "discovery":
                    checkToken(exchange, 401, oneDriveError("unauthenticated", "Unauthenticated"));
                    if (module.equals("discovery")) {
                        handleDiscovery(exchange, rest);
                    } else {
                        handleOneDrive(exchange, method, rest, query, body);
                    }
                    return;
                default:
                    throw new Reply(404, "not found");
            }
        } catch (Reply reply) {
            for (Map.Entry<String, String> header : reply.headers.entrySet()) {
                exchange.getResponseHeaders().set(header.getKey(), header.getValue());
            }
            if (reply.body instanceof String) {
                send(exchange, reply.status, "text/plain; charset=utf-8", ((String) reply.body).getBytes(StandardCharsets.UTF_8));
            } else if (reply.body == null) {
                send(exchange, reply.status, null, null);
            } else {
                sendJson(exchange, reply.status, reply.body);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    void checkToken(HttpExchange exchange, int status, Object errorBody) throws Reply {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String token = authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7).trim() : null;
        if (token == null || !accessTokens.contains(token)) {
            throw new Reply(status, errorBody).header("WWW-Authenticate", "Bearer realm=\"stand-in\", error=\"invalid_token\"");
        }
    }

    // ---------------------------------------------------------------------------------------------
    // OAuth front

    void handleOAuth(HttpExchange exchange, String method, List<String> path, Map<String, String> query, byte[] body) throws IOException, Reply {
        String last = path.isEmpty() ? "" : path.get(path.size() - 1);
        if (last.equals("authorize") || last.equals("auth") || last.equals("oauth20_authorize.srf") || last.equals("oa")) {
            String redirectUri = query.get("redirect_uri");
            if (redirectUri == null || redirectUri.isEmpty()) {
                throw new Reply(400, Map.of("error", "invalid_request", "error_description", "redirect_uri is missing"));
            }
            String code = randomToken();
            codes.put(code, redirectUri);
            String location = redirectUri + (redirectUri.contains("?") ? "&" : "?") + "code=" + code;
            if (query.containsKey("state")) {
                location += "&state=" + URLEncoder.encode(query.get("state"), StandardCharsets.UTF_8);
            }
            exchange.getResponseHeaders().set("Location", location);
            send(exchange, 302, null, null);
            return;
        }
        if (!"POST".equals(method) || !(last.equals("token") || last.equals("oauth20_token.srf") || last.equals("tokens"))) {
            throw new Reply(404, Map.of("error", "not_found"));
        }
        Map<String, String> form = new LinkedHashMap<>(query);
        form.putAll(parseQuery(new String(body, StandardCharsets.UTF_8)));
        String grant = form.getOrDefault("grant_type", "");
        if (grant.equals("authorization_code")) {
            if (codes.remove(form.get("code")) == null) {
                throw new Reply(400, Map.of("error", "invalid_grant", "error_description", "unknown or used authorization code"));
            }
        } else if (grant.equals("refresh_token")) {
            if (!refreshTokens.contains(form.get("refresh_token"))) {
                throw new Reply(400, Map.of("error", "invalid_grant", "error_description", "invalid refresh token"));
            }
        } else {
            throw new Reply(400, Map.of("error", "unsupported_grant_type"));
        }
        String access = randomToken();
        String refresh = randomToken();
        accessTokens.add(access);
        refreshTokens.add(refresh);
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("access_token", access);
        reply.put("refresh_token", refresh);
        reply.put("token_type", "bearer");
        reply.put("expires_in", 3600);
        reply.put("uid", "1");
        reply.put("account_id", "dbid:stand-in");
        sendJson(exchange, 200, reply);
    }

    // ---------------------------------------------------------------------------------------------
    // Dropbox API v2

    static Map<String, Object> dropboxExpired() {
        return Map.of("error_summary", "expired_access_token/", "error", Map.of(".tag", "expired_access_token"));
    }

    /** A 409 with a Dropbox tagged error: tags name the nesting, e.g. path, not_found. */
    static Reply dropboxError(String summary, Map<String, Object> error) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("error_summary", summary);
        body.put("error", error);
        return new Reply(409, body);
    }

    static Map<String, Object> tag(String tag) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put(".tag", tag);
        return map;
    }

    static Map<String, Object> tag(String tag, String field, Object value) {
        Map<String, Object> map = tag(tag);
        map.put(field, value);
        return map;
    }

    static Reply dropboxLookup(String outer, String inner) {
        return dropboxError(outer + "/" + inner + "/", tag(outer, outer, tag(inner)));
    }

    static Reply dropboxConflict(String outer, boolean folder) {
        Map<String, Object> conflict = tag("conflict", "conflict", tag(folder ? "folder" : "file"));
        return dropboxError(outer + "/conflict/" + (folder ? "folder" : "file") + "/", tag(outer, outer, conflict));
    }

    @SuppressWarnings("unchecked")
    void handleDropbox(HttpExchange exchange, List<String> path, Map<String, String> query, byte[] body) throws IOException, Reply {
        // path: api|content, 2, files|users, operation...
        if (path.size() < 4 || !path.get(1).equals("2")) {
            throw new Reply(400, "Unknown API function");
        }
        boolean content = path.get(0).equals("content");
        String op = String.join("/", path.subList(2, path.size()));
        Map<String, Object> arg;
        if (content) {
            String raw = query.containsKey("arg") ? query.get("arg") : exchange.getRequestHeaders().getFirst("Dropbox-API-Arg");
            arg = raw == null ? new LinkedHashMap<>() : (Map<String, Object>) Json.parse(raw);
        } else {
            String text = new String(body, StandardCharsets.UTF_8).trim();
            arg = text.isEmpty() || text.equals("null") ? new LinkedHashMap<>() : (Map<String, Object>) Json.parse(text);
        }
        switch (op) {
            case "users/get_current_account": {
                Map<String, Object> account = new LinkedHashMap<>();
                account.put("account_id", "dbid:stand-in");
                account.put("name", Map.of("given_name", "Stand", "surname", "In", "familiar_name", "Stand", "display_name", "Stand In", "abbreviated_name", "SI"));
                account.put("email", "stand-in@localhost");
                account.put("email_verified", true);
                account.put("disabled", false);
                account.put("country", "DE");
                account.put("locale", "en");
                account.put("referral_link", base + "/referrals/stand-in");
                account.put("is_paired", false);
                account.put("account_type", tag("basic"));
                sendJson(exchange, 200, account);
                return;
            }
            case "users/get_space_usage":
                sendJson(exchange, 200, Map.of("used", tree.usedBytes(), "allocation", tag("individual", "allocated", QUOTA)));
                return;
            case "files/list_folder":
            case "files/list_folder/continue": {
                String rel = op.endsWith("continue") ? dropboxRel((String) arg.get("cursor")) : dropboxRel((String) arg.get("path"));
                Path dir = tree.resolve(rel);
                if (!Files.exists(dir)) {
                    throw dropboxError("path/not_found/", tag("path", "path", tag("not_found")));
                }
                if (!Files.isDirectory(dir)) {
                    throw dropboxError("path/not_folder/", tag("path", "path", tag("not_folder")));
                }
                List<Object> entries = new ArrayList<>();
                for (String child : tree.children(rel)) {
                    entries.add(dropboxMetadata(child));
                }
                sendJson(exchange, 200, Map.of("entries", entries, "cursor", "/" + rel, "has_more", false));
                return;
            }
            case "files/get_metadata": {
                String rel = dropboxRel((String) arg.get("path"));
                if (!Files.exists(tree.resolve(rel))) {
                    throw dropboxLookup("path", "not_found");
                }
                sendJson(exchange, 200, dropboxMetadata(rel));
                return;
            }
            case "files/create_folder":
            case "files/create_folder_v2": {
                String rel = dropboxRel((String) arg.get("path"));
                Path dir = tree.resolve(rel);
                if (Files.exists(dir)) {
                    throw dropboxConflict("path", Files.isDirectory(dir));
                }
                if (!Files.isDirectory(dir.getParent())) {
                    Files.createDirectories(dir.getParent());
                }
                Files.createDirectory(dir);
                Map<String, Object> metadata = dropboxMetadata(rel);
                sendJson(exchange, 200, op.endsWith("v2") ? Map.of("metadata", metadata) : metadata);
                return;
            }
            case "files/copy":
            case "files/move":
            case "files/copy_v2":
            case "files/move_v2": {
                String from = dropboxRel((String) arg.get("from_path"));
                String to = dropboxRel((String) arg.get("to_path"));
                if (!Files.exists(tree.resolve(from))) {
                    throw dropboxError("from_lookup/not_found/", tag("from_lookup", "from_lookup", tag("not_found")));
                }
                if (to.equals(from) || (to + "/").startsWith(from + "/")) {
                    throw dropboxError("duplicated_or_nested_paths/", tag("duplicated_or_nested_paths"));
                }
                if (Files.exists(tree.resolve(to))) {
                    throw dropboxError("to/conflict/", tag("to", "to", tag("conflict", "conflict", tag(Files.isDirectory(tree.resolve(to)) ? "folder" : "file"))));
                }
                if (!Files.isDirectory(tree.resolve(to).getParent())) {
                    throw dropboxError("to/not_found/", tag("to", "to", tag("no_write_permission")));
                }
                if (op.startsWith("files/copy")) {
                    tree.copy(from, to);
                } else {
                    tree.move(from, to);
                }
                Map<String, Object> metadata = dropboxMetadata(to);
                sendJson(exchange, 200, op.endsWith("v2") ? Map.of("metadata", metadata) : metadata);
                return;
            }
            case "files/delete":
            case "files/delete_v2": {
                String rel = dropboxRel((String) arg.get("path"));
                if (!Files.exists(tree.resolve(rel)) || rel.isEmpty()) {
                    throw dropboxError("path_lookup/not_found/", tag("path_lookup", "path_lookup", tag("not_found")));
                }
                Map<String, Object> metadata = dropboxMetadata(rel);
                tree.delete(rel);
                sendJson(exchange, 200, op.endsWith("v2") ? Map.of("metadata", metadata) : metadata);
                return;
            }
            case "files/upload_session/start": {
                String id = "session-" + randomToken();
                UploadSessionState session = new UploadSessionState();
                session.data.write(body);
                uploads.put(id, session);
                sendJson(exchange, 200, Map.of("session_id", id));
                return;
            }
            case "files/upload_session/append_v2":
            case "files/upload_session/finish": {
                Map<String, Object> cursor = (Map<String, Object>) arg.get("cursor");
                UploadSessionState session = uploads.get((String) cursor.get("session_id"));
                if (session == null) {
                    throw dropboxError("not_found/", tag("not_found"));
                }
                long offset = ((Number) cursor.get("offset")).longValue();
                if (offset != session.data.size()) {
                    Map<String, Object> error = tag("incorrect_offset", "correct_offset", session.data.size());
                    throw dropboxError("incorrect_offset/", op.endsWith("finish") ? tag("lookup_failed", "lookup_failed", error) : error);
                }
                session.data.write(body);
                if (op.endsWith("append_v2")) {
                    send(exchange, 200, "application/json", "null".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                Map<String, Object> commit = (Map<String, Object>) arg.get("commit");
                String rel = dropboxRel((String) commit.get("path"));
                Path target = tree.resolve(rel);
                Object mode = commit.get("mode");
                String modeTag = mode instanceof Map ? (String) ((Map<String, Object>) mode).get(".tag") : (String) mode;
                if (Files.exists(target) && (Files.isDirectory(target) || !"overwrite".equals(modeTag))) {
                    throw dropboxConflict("path", Files.isDirectory(target));
                }
                Files.createDirectories(target.getParent());
                Files.write(target, session.data.toByteArray());
                Object clientModified = commit.get("client_modified");
                if (clientModified instanceof String) {
                    Files.setLastModifiedTime(target, FileTime.fromMillis(parse(DROPBOX_DATE, (String) clientModified)));
                }
                uploads.remove((String) cursor.get("session_id"));
                sendJson(exchange, 200, dropboxMetadata(rel));
                return;
            }
            case "files/download": {
                String rel = dropboxRel((String) arg.get("path"));
                Path file = tree.resolve(rel);
                if (!Files.exists(file)) {
                    throw dropboxLookup("path", "not_found");
                }
                if (Files.isDirectory(file)) {
                    throw dropboxLookup("path", "not_file");
                }
                exchange.getResponseHeaders().set("Dropbox-API-Result", Json.write(dropboxMetadata(rel)));
                send(exchange, 200, "application/octet-stream", Files.readAllBytes(file));
                return;
            }
            default:
                throw new Reply(400, "Unknown API function: \"" + op + "\"");
        }
    }

    /** A Dropbox path ("" or "/a/b") as a path relative to the root; "id:<n>" names an item by id. */
    String dropboxRel(String path) throws Reply {
        if (path == null) {
            throw dropboxLookup("path", "malformed_path");
        }
        if (path.startsWith("id:")) {
            String rel = tree.rel(path.substring(3));
            if (rel == null) {
                throw dropboxLookup("path", "not_found");
            }
            return rel;
        }
        if (!path.isEmpty() && !path.startsWith("/")) {
            throw dropboxLookup("path", "malformed_path");
        }
        return Tree.normalize(path);
    }

    Map<String, Object> dropboxMetadata(String rel) throws IOException, Reply {
        Path p = tree.resolve(rel);
        Map<String, Object> m = new LinkedHashMap<>();
        boolean folder = Files.isDirectory(p);
        m.put(".tag", folder ? "folder" : "file");
        m.put("name", p.getFileName() == null ? "" : p.getFileName().toString());
        m.put("id", "id:" + tree.id(rel));
        m.put("path_lower", ("/" + rel).toLowerCase(Locale.ROOT));
        m.put("path_display", "/" + rel);
        if (!folder) {
            long modified = Files.getLastModifiedTime(p).toMillis();
            m.put("client_modified", format(DROPBOX_DATE, modified));
            m.put("server_modified", format(DROPBOX_DATE, modified));
            m.put("rev", Long.toHexString(modified));
            m.put("size", Files.size(p));
        }
        return m;
    }

    // ---------------------------------------------------------------------------------------------
    // Box 2.0

    static Reply boxError(int status, String code, String message) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("type", "error");
        body.put("status", status);
        body.put("code", code);
        body.put("message", message);
        body.put("request_id", "stand-in");
        return new Reply(status, body);
    }

    String boxRel(String id, boolean folder) throws Reply {
        String rel = tree.rel(id);
        if (rel == null || Files.isDirectory(tree.resolve(rel)) != folder || !Files.exists(tree.resolve(rel))) {
            throw boxError(404, "not_found", "Not Found");
        }
        return rel;
    }

    @SuppressWarnings("unchecked")
    void handleBox(HttpExchange exchange, String method, List<String> path, Map<String, String> query, byte[] body) throws IOException, Reply {
        // api: 2.0/...; upload: api/2.0/files[/{id}]/content
        List<String> p = path.get(0).equals("upload") ? path.subList(3, path.size()) : path.subList(2, path.size());
        String kind = p.isEmpty() ? "" : p.get(0);
        if (path.get(0).equals("upload")) {
            boolean version = p.size() == 3;
            Multipart multipart = Multipart.parse(exchange.getRequestHeaders().getFirst("Content-Type"), body);
            byte[] data = multipart.file();
            if (data == null) {
                throw boxError(400, "bad_request", "no file part");
            }
            String name = multipart.fileName();
            String parentId = multipart.text("parent_id");
            Map<String, Object> attributes = multipart.json("attributes");
            if (attributes != null) {
                name = attributes.get("name") != null ? (String) attributes.get("name") : name;
                Map<String, Object> parent = (Map<String, Object>) attributes.get("parent");
                if (parent != null && parent.get("id") != null) {
                    parentId = String.valueOf(parent.get("id"));
                }
            }
            String rel;
            if (version) {
                rel = boxRel(p.get(1), false);
            } else {
                String parentRel = boxRel(parentId == null ? "0" : parentId, true);
                rel = Tree.child(parentRel, name);
                if (Files.exists(tree.resolve(rel))) {
                    Map<String, Object> conflict = boxItem(rel);
                    Reply reply = boxError(409, "item_name_in_use", "Item with the same name already exists");
                    ((Map<String, Object>) reply.body).put("context_info", Map.of("conflicts", conflict));
                    throw reply;
                }
            }
            Files.write(tree.resolve(rel), data);
            sendJson(exchange, 201, Map.of("total_count", 1, "entries", List.of(boxItem(rel))));
            return;
        }
        if (kind.equals("users") && p.size() == 2 && p.get(1).equals("me")) {
            Map<String, Object> user = new LinkedHashMap<>();
            user.put("type", "user");
            user.put("id", "11446498");
            user.put("name", "Stand In");
            user.put("login", "stand-in@localhost");
            user.put("space_amount", QUOTA);
            user.put("space_used", tree.usedBytes());
            sendJson(exchange, 200, user);
            return;
        }
        boolean folder = kind.equals("folders");
        if (!folder && !kind.equals("files")) {
            throw boxError(404, "not_found", "Not Found");
        }
        Map<String, Object> json = body.length == 0 ? new LinkedHashMap<>() : (Map<String, Object>) Json.parse(new String(body, StandardCharsets.UTF_8));
        if (p.size() == 1 && folder && method.equals("POST")) {
            String parentRel = boxRel(String.valueOf(((Map<String, Object>) json.get("parent")).get("id")), true);
            String rel = Tree.child(parentRel, (String) json.get("name"));
            checkBoxName((String) json.get("name"));
            if (Files.exists(tree.resolve(rel))) {
                throw boxError(409, "item_name_in_use", "Item with the same name already exists");
            }
            Files.createDirectory(tree.resolve(rel));
            sendJson(exchange, 201, boxItem(rel));
            return;
        }
        if (p.size() < 2) {
            throw boxError(405, "method_not_allowed", "Method Not Allowed");
        }
        String rel = boxRel(p.get(1), folder);
        String action = p.size() > 2 ? p.get(2) : "";
        switch (method + " " + action) {
            case "GET ":
                sendJson(exchange, 200, boxItem(rel));
                return;
            case "GET items": {
                List<String> children = tree.children(rel);
                int offset = Integer.parseInt(query.getOrDefault("offset", "0"));
                int limit = Integer.parseInt(query.getOrDefault("limit", "100"));
                List<Object> entries = new ArrayList<>();
                for (int i = offset; i < Math.min(children.size(), offset + limit); i++) {
                    entries.add(boxItem(children.get(i)));
                }
                Map<String, Object> list = new LinkedHashMap<>();
                list.put("total_count", children.size());
                list.put("entries", entries);
                list.put("offset", offset);
                list.put("limit", limit);
                sendJson(exchange, 200, list);
                return;
            }
            case "GET content":
                if (folder) {
                    throw boxError(404, "not_found", "Not Found");
                }
                send(exchange, 200, "application/octet-stream", Files.readAllBytes(tree.resolve(rel)));
                return;
            case "POST copy": {
                String parentRel = boxRel(String.valueOf(((Map<String, Object>) json.get("parent")).get("id")), true);
                String target = Tree.child(parentRel, json.get("name") != null ? (String) json.get("name") : Tree.name(rel));
                if ((parentRel + "/").startsWith(rel + "/")) {
                    throw boxError(400, "bad_request", "Cannot copy a folder into itself");
                }
                if (Files.exists(tree.resolve(target))) {
                    throw boxError(409, "item_name_in_use", "Item with the same name already exists");
                }
                tree.copy(rel, target);
                sendJson(exchange, 201, boxItem(target));
                return;
            }
            case "PUT ": {
                String target = rel;
                Map<String, Object> parent = (Map<String, Object>) json.get("parent");
                if (parent != null) {
                    target = Tree.child(boxRel(String.valueOf(parent.get("id")), true), Tree.name(rel));
                }
                if (json.get("name") != null) {
                    checkBoxName((String) json.get("name"));
                    target = Tree.child(Tree.parent(target), (String) json.get("name"));
                }
                if ((target + "/").startsWith(rel + "/") && !target.equals(rel)) {
                    throw boxError(400, "bad_request", "Cannot move a folder into itself");
                }
                if (!target.equals(rel)) {
                    if (Files.exists(tree.resolve(target))) {
                        throw boxError(409, "item_name_in_use", "Item with the same name already exists");
                    }
                    tree.move(rel, target);
                }
                sendJson(exchange, 200, boxItem(target));
                return;
            }
            case "DELETE ":
                if (folder && !"true".equals(query.get("recursive")) && !tree.children(rel).isEmpty()) {
                    throw boxError(400, "folder_not_empty", "Cannot delete - folder not empty");
                }
                if (rel.isEmpty()) {
                    throw boxError(403, "access_denied_insufficient_permissions", "Access denied");
                }
                tree.delete(rel);
                send(exchange, 204, null, null);
                return;
            default:
                throw boxError(405, "method_not_allowed", "Method Not Allowed");
        }
    }

    static void checkBoxName(String name) throws Reply {
        if (name == null || name.isEmpty() || name.contains("/") || name.contains("\\") || name.equals(".") || name.equals("..")) {
            throw boxError(400, "item_name_invalid", "Item name invalid");
        }
        if (name.length() > 255) {
            throw boxError(400, "item_name_too_long", "Item name too long");
        }
    }

    Map<String, Object> boxItem(String rel) throws IOException, Reply {
        Path p = tree.resolve(rel);
        boolean folder = Files.isDirectory(p);
        BasicFileAttributes attributes = Files.readAttributes(p, BasicFileAttributes.class);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("type", folder ? "folder" : "file");
        m.put("id", rel.isEmpty() ? "0" : tree.id(rel));
        m.put("name", rel.isEmpty() ? "All Files" : Tree.name(rel));
        m.put("size", folder ? tree.size(p) : Files.size(p));
        String created = format(BOX_DATE, attributes.creationTime().toMillis());
        String modified = format(BOX_DATE, attributes.lastModifiedTime().toMillis());
        m.put("created_at", created);
        m.put("modified_at", modified);
        m.put("content_created_at", created);
        m.put("content_modified_at", modified);
        return m;
    }

    // ---------------------------------------------------------------------------------------------
    // Google Drive v3 (001) and v2 (002)

    static Map<String, Object> driveError(int code, String reason, String message) {
        Map<String, Object> error = new LinkedHashMap<>();
        error.put("errors", List.of(Map.of("domain", "global", "reason", reason, "message", message)));
        error.put("code", code);
        error.put("message", message);
        return Map.of("error", error);
    }

    String driveRel(String id) throws Reply {
        String rel = "root".equals(id) ? "" : tree.rel(id);
        if (rel == null || !Files.exists(tree.resolve(rel))) {
            throw new Reply(404, driveError(404, "notFound", "File not found: " + id + "."));
        }
        return rel;
    }

    @SuppressWarnings("unchecked")
    void handleDrive(HttpExchange exchange, String method, List<String> path, Map<String, String> query, byte[] body) throws IOException, Reply {
        boolean upload = path.get(0).equals("upload");
        List<String> p = upload ? path.subList(1, path.size()) : path;
        // drive, v3|v2, files|about, ...
        if (p.size() < 3 || !p.get(0).equals("drive")) {
            throw new Reply(404, driveError(404, "notFound", "Not Found"));
        }
        boolean v2 = p.get(1).equals("v2");
        String kind = p.get(2);
        if (kind.equals("about")) {
            Map<String, Object> about = new LinkedHashMap<>();
            Map<String, Object> user = Map.of("displayName", "Stand In", "emailAddress", "stand-in@localhost", "permissionId", "00000000000000000001");
            about.put("user", user);
            if (v2) {
                about.put("name", "Stand In");
                about.put("quotaBytesTotal", String.valueOf(QUOTA));
                about.put("quotaBytesUsed", String.valueOf(tree.usedBytes()));
            } else {
                about.put("storageQuota", Map.of("limit", String.valueOf(QUOTA), "usage", String.valueOf(tree.usedBytes()),
                        "usageInDrive", String.valueOf(tree.usedBytes()), "usageInDriveTrash", "0"));
            }
            sendJson(exchange, 200, about);
            return;
        }
        if (kind.equals("teamdrives")) {
            // the stand-in's user belongs to no team drive
            sendJson(exchange, 200, Map.of("kind", "drive#teamDriveList", "teamDrives", List.of()));
            return;
        }
        if (!kind.equals("files")) {
            throw new Reply(404, driveError(404, "notFound", "Not Found"));
        }
        String id = p.size() > 3 ? p.get(3) : null;
        String action = p.size() > 4 ? p.get(4) : "";
        if (upload) {
            Multipart multipart = Multipart.parse(exchange.getRequestHeaders().getFirst("Content-Type"), body);
            Map<String, Object> metadata = multipart.firstJson();
            byte[] data = multipart.file();
            if (metadata == null || data == null) {
                throw new Reply(400, driveError(400, "badRequest", "multipart body with metadata and media expected"));
            }
            String rel;
            if (id == null) {
                String parentRel = driveRel(driveParent(metadata, v2));
                rel = Tree.child(parentRel, (String) metadata.get(v2 ? "title" : "name"));
                if (Files.exists(tree.resolve(rel))) {
                    throw new Reply(409, driveError(409, "conflict", "An item named " + Tree.name(rel) + " already exists in this folder."));
                }
            } else {
                rel = driveRel(id);
            }
            Files.write(tree.resolve(rel), data);
            Object modified = metadata.get(v2 ? "modifiedDate" : "modifiedTime");
            if (modified instanceof String) {
                Files.setLastModifiedTime(tree.resolve(rel), FileTime.fromMillis(parse(DRIVE_DATE, (String) modified)));
            }
            sendJson(exchange, 200, driveFile(rel, v2));
            return;
        }
        Map<String, Object> json = body.length == 0 ? new LinkedHashMap<>() : (Map<String, Object>) Json.parse(new String(body, StandardCharsets.UTF_8));
        if (id == null && method.equals("GET")) {
            String q = query.getOrDefault("q", "");
            Matcher parent = Pattern.compile("'([^']*)' in parents").matcher(q);
            if (!parent.find()) {
                throw new Reply(400, driveError(400, "invalid", "Invalid Value"));
            }
            String parentRel = driveRel(parent.group(1));
            Matcher title = Pattern.compile("(?:title|name) = '((?:[^'\\\\]|\\\\.)*)'").matcher(q);
            String wanted = title.find() ? title.group(1).replace("\\'", "'") : null;
            List<Object> files = new ArrayList<>();
            for (String child : tree.children(parentRel)) {
                if (wanted == null || wanted.equals(Tree.name(child))) {
                    files.add(driveFile(child, v2));
                }
            }
            sendJson(exchange, 200, Map.of(v2 ? "items" : "files", files));
            return;
        }
        if (id == null && method.equals("POST")) {
            String parentRel = driveRel(driveParent(json, v2));
            String name = (String) json.get(v2 ? "title" : "name");
            String rel = Tree.child(parentRel, name);
            if (Files.exists(tree.resolve(rel))) {
                throw new Reply(409, driveError(409, "conflict", "An item named " + name + " already exists in this folder."));
            }
            if (!FOLDER_MIME.equals(json.get("mimeType"))) {
                throw new Reply(400, driveError(400, "badRequest", "Only folders are created without media"));
            }
            Files.createDirectory(tree.resolve(rel));
            sendJson(exchange, 200, driveFile(rel, v2));
            return;
        }
        if (id == null) {
            throw new Reply(405, driveError(405, "methodNotAllowed", "Method Not Allowed"));
        }
        String rel = driveRel(id);
        switch (method + " " + action) {
            case "GET ":
                if ("media".equals(query.get("alt"))) {
                    if (Files.isDirectory(tree.resolve(rel))) {
                        throw new Reply(403, driveError(403, "fileNotDownloadable", "Only files with binary content can be downloaded."));
                    }
                    send(exchange, 200, "application/octet-stream", Files.readAllBytes(tree.resolve(rel)));
                } else {
                    sendJson(exchange, 200, driveFile(rel, v2));
                }
                return;
            case "POST copy": {
                String parentRel = json.get("parents") != null ? driveRel(driveParent(json, v2)) : Tree.parent(rel);
                String name = json.get(v2 ? "title" : "name") != null ? (String) json.get(v2 ? "title" : "name") : Tree.name(rel);
                String target = Tree.child(parentRel, name);
                if (Files.isDirectory(tree.resolve(rel))) {
                    throw new Reply(403, driveError(403, "fileNotCopyable", "This file cannot be copied."));
                }
                if (Files.exists(tree.resolve(target)) && json.get("parents") == null && json.get(v2 ? "title" : "name") == null) {
                    // Drive keeps a copy of the same name beside the file (002 copies in place, then
                    // moves the copy); one tree on disk cannot, so the copy waits in the hidden
                    // folder until it is moved or renamed
                    target = Tree.child(Tree.child(Tree.HOLD, String.valueOf(tree.nextId++)), name);
                    Files.createDirectories(tree.resolve(Tree.parent(target)));
                }
                if (Files.exists(tree.resolve(target))) {
                    throw new Reply(409, driveError(409, "conflict", "An item named " + name + " already exists in this folder."));
                }
                tree.copy(rel, target);
                sendJson(exchange, 200, driveFile(target, v2));
                return;
            }
            case "PATCH ":
            case "PUT ": {
                String target = rel;
                String add = query.get("addParents");
                if (add == null && json.get("parents") != null) {
                    add = driveParent(json, v2);
                }
                if (add != null && !add.isEmpty()) {
                    target = Tree.child(driveRel(add), Tree.name(rel));
                }
                Object name = json.get(v2 ? "title" : "name");
                if (name instanceof String) {
                    target = Tree.child(Tree.parent(target), (String) name);
                }
                if (!target.equals(rel)) {
                    if ((target + "/").startsWith(rel + "/")) {
                        throw new Reply(403, driveError(403, "cannotMoveIntoItself", "A folder cannot be moved into itself."));
                    }
                    if (Files.exists(tree.resolve(target))) {
                        throw new Reply(409, driveError(409, "conflict", "An item named " + Tree.name(target) + " already exists in this folder."));
                    }
                    tree.move(rel, target);
                }
                sendJson(exchange, 200, driveFile(target, v2));
                return;
            }
            case "DELETE ":
                if (rel.isEmpty()) {
                    throw new Reply(403, driveError(403, "insufficientFilePermissions", "The root folder cannot be deleted."));
                }
                tree.delete(rel);
                send(exchange, 204, null, null);
                return;
            default:
                throw new Reply(405, driveError(405, "methodNotAllowed", "Method Not Allowed"));
        }
    }

    /** The parent id of a Drive metadata object: v3 parents ["id"], v2 parents [{"id"}]. */
    @SuppressWarnings("unchecked")
    static String driveParent(Map<String, Object> metadata, boolean v2) throws Reply {
        Object parents = metadata.get("parents");
        if (!(parents instanceof List) || ((List<Object>) parents).isEmpty()) {
            return "root";
        }
        Object first = ((List<Object>) parents).get(0);
        return first instanceof Map ? String.valueOf(((Map<String, Object>) first).get("id")) : String.valueOf(first);
    }

    Map<String, Object> driveFile(String rel, boolean v2) throws IOException, Reply {
        Path p = tree.resolve(rel);
        boolean folder = Files.isDirectory(p);
        BasicFileAttributes attributes = Files.readAttributes(p, BasicFileAttributes.class);
        String id = rel.isEmpty() ? "0AStubRoot" : tree.id(rel);
        String parentId = rel.isEmpty() ? null : (Tree.parent(rel).isEmpty() ? "0AStubRoot" : tree.id(Tree.parent(rel)));
        String mime = folder ? FOLDER_MIME : "application/octet-stream";
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("kind", "drive#file");
        m.put("id", id);
        m.put(v2 ? "title" : "name", rel.isEmpty() ? "My Drive" : Tree.name(rel));
        m.put("mimeType", mime);
        String created = format(DRIVE_DATE, attributes.creationTime().toMillis());
        String modified = format(DRIVE_DATE, attributes.lastModifiedTime().toMillis());
        if (v2) {
            List<Object> parents = new ArrayList<>();
            if (parentId != null) {
                parents.add(Map.of("kind", "drive#parentReference", "id", parentId, "isRoot", Tree.parent(rel).isEmpty()));
            }
            m.put("parents", parents);
            m.put("createdDate", created);
            m.put("modifiedDate", modified);
            m.put("editable", true);
            m.put("labels", Map.of("hidden", false, "trashed", false, "starred", false));
            if (!folder) {
                m.put("fileSize", String.valueOf(Files.size(p)));
                m.put("downloadUrl", "https://www.googleapis.com/drive/v2/files/" + id + "?alt=media");
            }
        } else {
            m.put("parents", parentId == null ? List.of() : List.of(parentId));
            m.put("createdTime", created);
            m.put("modifiedTime", modified);
            m.put("trashed", false);
            if (!folder) {
                m.put("size", String.valueOf(Files.size(p)));
            }
        }
        return m;
    }

    // ---------------------------------------------------------------------------------------------
    // OneDrive item API (personal v1.0, Business, Microsoft Graph)

    static Map<String, Object> oneDriveError(String code, String message) {
        Map<String, Object> error = new LinkedHashMap<>();
        error.put("code", code);
        error.put("message", message);
        return Map.of("error", error);
    }

    String oneDriveRel(String id) throws Reply {
        String rel = "root".equals(id) ? "" : tree.rel(id);
        if (rel == null || !Files.exists(tree.resolve(rel))) {
            throw new Reply(404, oneDriveError("itemNotFound", "Item does not exist"));
        }
        return rel;
    }

    void handleDiscovery(HttpExchange exchange, List<String> path) throws IOException, Reply {
        // discovery/v2.0/me/services
        if (path.size() < 3 || !path.get(path.size() - 1).equals("services")) {
            throw new Reply(404, oneDriveError("itemNotFound", "Not Found"));
        }
        Map<String, Object> service = new LinkedHashMap<>();
        service.put("capability", "MyFiles");
        service.put("serviceApiVersion", "v2.0");
        service.put("serviceEndpointUri", "https://" + SHAREPOINT_TENANT + "-my.sharepoint.com/_api/v2.0/me");
        service.put("serviceResourceId", "https://" + SHAREPOINT_TENANT + "-my.sharepoint.com/");
        sendJson(exchange, 200, Map.of("value", List.of(service)));
    }

    /**
     * SharePoint Online on the tenant's hosts: [site path]/_api/v2.0/... is the OneDrive item API
     * (Business and every site share the one drive over the tree), _api/search/query finds the
     * one team site (verbose OData rows of Title and Path cells), _api/web/webs lists its sub
     * sites (none).
     */
    void handleSharePoint(HttpExchange exchange, String method, List<String> path, Map<String, String> query, byte[] body) throws IOException, Reply {
        int api = path.indexOf("_api");
        List<String> call = api < 0 ? List.of() : path.subList(api + 1, path.size());
        if (!call.isEmpty() && call.get(0).equals("v2.0")) {
            handleOneDrive(exchange, method, call, query, body);
        } else if (call.equals(List.of("search", "query"))) {
            List<Object> cells = List.of(Map.of("Key", "Title", "Value", "Stand-in team", "ValueType", "Edm.String"),
                    Map.of("Key", "Path", "Value", "https://" + SHAREPOINT_TENANT + ".sharepoint.com/sites/team", "ValueType", "Edm.String"));
            Map<String, Object> table = Map.of("Rows", Map.of("results", List.of(Map.of("Cells", Map.of("results", cells)))));
            Map<String, Object> relevant = Map.of("RowCount", 1, "TotalRows", 1, "Table", table);
            sendJson(exchange, 200, Map.of("d", Map.of("query", Map.of("PrimaryQueryResult", Map.of("RelevantResults", relevant)))));
        } else if (call.equals(List.of("web", "webs"))) {
            sendJson(exchange, 200, Map.of("d", Map.of("results", List.of())));
        } else {
            throw new Reply(404, oneDriveError("itemNotFound", "Not Found"));
        }
    }

    @SuppressWarnings("unchecked")
    void handleOneDrive(HttpExchange exchange, String method, List<String> path, Map<String, String> query, byte[] body) throws IOException, Reply {
        // v1.0|v2.0, [me], drives[/{d}[/root | /items/{i}[...]]] or me/drive[/root...]
        List<String> p = new ArrayList<>(path.subList(1, path.size()));
        if (!p.isEmpty() && p.get(0).equals("me")) {
            p.remove(0);
            if (!p.isEmpty() && p.get(0).equals("drive")) {
                p.set(0, "drives");
                p.add(1, DRIVE_ID);
            }
        }
        if (!p.isEmpty() && p.get(0).equals("sites")) {
            Map<String, Object> site = new LinkedHashMap<>();
            site.put("id", "stand-in,site");
            site.put("name", "Stand-in site");
            site.put("displayName", "Stand-in site");
            site.put("webUrl", base + "/sites/stand-in");
            site.put("drive", oneDriveDrive());
            sendJson(exchange, 200, p.size() > 2 && p.get(2).equals("sites") ? Map.of("value", List.of()) : site);
            return;
        }
        if (p.isEmpty() || !p.get(0).equals("drives")) {
            throw new Reply(404, oneDriveError("itemNotFound", "Not Found"));
        }
        if (p.size() == 1) {
            sendJson(exchange, 200, Map.of("value", List.of(oneDriveDrive())));
            return;
        }
        if (!p.get(1).equals(DRIVE_ID)) {
            throw new Reply(404, oneDriveError("itemNotFound", "Drive not found"));
        }
        if (p.size() == 2) {
            sendJson(exchange, 200, oneDriveDrive());
            return;
        }
        // items/{i}[/...] or root[/...]
        List<String> item = p.get(2).equals("root") ? concat(List.of("items", "root"), p.subList(3, p.size())) : p.subList(2, p.size());
        if (item.size() < 2 || !item.get(0).equals("items")) {
            throw new Reply(404, oneDriveError("itemNotFound", "Not Found"));
        }
        String rel;
        List<String> rest;
        if (item.get(1).endsWith(":")) {
            // items/{parent}:/{name}:/action (path addressing)
            String parentRel = oneDriveRel(item.get(1).substring(0, item.get(1).length() - 1));
            int end = 2;
            StringBuilder sub = new StringBuilder();
            while (end < item.size()) {
                String segment = item.get(end++);
                boolean last = segment.endsWith(":");
                sub.append(sub.length() > 0 ? "/" : "").append(last ? segment.substring(0, segment.length() - 1) : segment);
                if (last) {
                    break;
                }
            }
            rel = Tree.child(parentRel, sub.toString());
            rest = item.subList(end, item.size());
            String action = rest.isEmpty() ? "" : rest.get(0);
            if (action.equals("content") && method.equals("PUT")) {
                String behavior = query.getOrDefault("@microsoft.graph.conflictBehavior", "replace");
                checkOneDriveTarget(rel, behavior);
                Files.write(tree.resolve(rel), body);
                sendJson(exchange, 201, oneDriveItem(rel));
                return;
            }
            if (action.equals("createUploadSession") || action.equals("upload.createSession")) {
                Map<String, Object> json = body.length == 0 ? Map.of() : (Map<String, Object>) Json.parse(new String(body, StandardCharsets.UTF_8));
                Map<String, Object> itemJson = (Map<String, Object>) json.getOrDefault("item", Map.of());
                String behavior = (String) itemJson.getOrDefault("@microsoft.graph.conflictBehavior",
                        itemJson.getOrDefault("@name.conflictBehavior", query.getOrDefault("@microsoft.graph.conflictBehavior", "replace")));
                checkOneDriveTarget(rel, behavior);
                UploadSessionState session = new UploadSessionState();
                session.parentRel = parentRel;
                session.name = Tree.name(rel);
                session.replace = !"fail".equals(behavior);
                String id = randomToken();
                uploads.put(id, session);
                Map<String, Object> reply = new LinkedHashMap<>();
                reply.put("uploadUrl", base + "/upload-session/" + id);
                reply.put("expirationDateTime", format(ONEDRIVE_DATE, System.currentTimeMillis() + 3600_000));
                reply.put("nextExpectedRanges", List.of("0-"));
                sendJson(exchange, 200, reply);
                return;
            }
            if (!Files.exists(tree.resolve(rel))) {
                throw new Reply(404, oneDriveError("itemNotFound", "Item does not exist"));
            }
        } else {
            rel = oneDriveRel(item.get(1));
            rest = item.subList(2, item.size());
        }
        String action = rest.isEmpty() ? "" : rest.get(0);
        Map<String, Object> json = body.length == 0 ? new LinkedHashMap<>() : (Map<String, Object>) Json.parse(new String(body, StandardCharsets.UTF_8));
        switch (method + " " + action) {
            case "GET ":
                sendJson(exchange, 200, oneDriveItem(rel));
                return;
            case "GET children": {
                if (!Files.isDirectory(tree.resolve(rel))) {
                    throw new Reply(400, oneDriveError("invalidRequest", "Item is not a folder"));
                }
                List<Object> value = new ArrayList<>();
                for (String child : tree.children(rel)) {
                    value.add(oneDriveItem(child));
                }
                sendJson(exchange, 200, Map.of("value", value));
                return;
            }
            case "GET content":
                if (Files.isDirectory(tree.resolve(rel))) {
                    throw new Reply(400, oneDriveError("invalidRequest", "Folders have no content"));
                }
                send(exchange, 200, "application/octet-stream", Files.readAllBytes(tree.resolve(rel)));
                return;
            case "POST children": {
                String name = (String) json.get("name");
                String target = Tree.child(rel, name);
                String behavior = (String) json.getOrDefault("@microsoft.graph.conflictBehavior", json.getOrDefault("@name.conflictBehavior", "fail"));
                if (Files.exists(tree.resolve(target)) && "fail".equals(behavior)) {
                    throw new Reply(409, oneDriveError("nameAlreadyExists", "An item with the same name already exists under the parent"));
                }
                Files.createDirectories(tree.resolve(target));
                sendJson(exchange, 201, oneDriveItem(target));
                return;
            }
            case "POST copy":
            case "POST action.copy": {
                Map<String, Object> parentReference = (Map<String, Object>) json.get("parentReference");
                String parentRel = parentReference != null && parentReference.get("id") != null ? oneDriveRel((String) parentReference.get("id")) : Tree.parent(rel);
                String name = json.get("name") != null ? (String) json.get("name") : Tree.name(rel);
                String target = Tree.child(parentRel, name);
                if (Files.exists(tree.resolve(target))) {
                    throw new Reply(409, oneDriveError("nameAlreadyExists", "An item with the same name already exists under the parent"));
                }
                if ((target + "/").startsWith(rel + "/")) {
                    throw new Reply(400, oneDriveError("invalidRequest", "An item cannot be copied into itself"));
                }
                tree.copy(rel, target);
                String monitor = randomToken();
                copyResults.put(monitor, tree.id(target));
                throw new Reply(202, null).header("Location", base + "/copy-monitor/" + monitor);
            }
            case "PATCH ": {
                String target = rel;
                Map<String, Object> parentReference = (Map<String, Object>) json.get("parentReference");
                if (parentReference != null && parentReference.get("id") != null) {
                    target = Tree.child(oneDriveRel((String) parentReference.get("id")), Tree.name(rel));
                }
                if (json.get("name") != null) {
                    target = Tree.child(Tree.parent(target), (String) json.get("name"));
                }
                if (!target.equals(rel)) {
                    if (rel.isEmpty() || (target + "/").startsWith(rel + "/")) {
                        throw new Reply(400, oneDriveError("invalidRequest", "An item cannot be moved into itself"));
                    }
                    if (Files.exists(tree.resolve(target))) {
                        throw new Reply(409, oneDriveError("nameAlreadyExists", "An item with the same name already exists under the parent"));
                    }
                    tree.move(rel, target);
                }
                sendJson(exchange, 200, oneDriveItem(target));
                return;
            }
            case "DELETE ":
                if (rel.isEmpty()) {
                    throw new Reply(403, oneDriveError("accessDenied", "The root cannot be deleted"));
                }
                tree.delete(rel);
                send(exchange, 204, null, null);
                return;
            default:
                throw new Reply(400, oneDriveError("invalidRequest", "Unsupported request " + method + " " + action));
        }
    }

    void checkOneDriveTarget(String rel, String behavior) throws Reply {
        Path target = tree.resolve(rel);
        if (Files.exists(target) && (Files.isDirectory(target) || "fail".equals(behavior))) {
            throw new Reply(409, oneDriveError("nameAlreadyExists", "An item with the same name already exists under the parent"));
        }
        if (!Files.isDirectory(target.getParent())) {
            throw new Reply(404, oneDriveError("itemNotFound", "The parent folder does not exist"));
        }
    }

    /** A PUT of one Content-Range chunk to an upload session, or DELETE to cancel it. */
    void handleOneDriveUploadPut(HttpExchange exchange, String method, List<String> path, byte[] body) throws IOException, Reply {
        String id = path.isEmpty() ? "" : path.get(0);
        UploadSessionState session = uploads.get(id);
        if (session == null) {
            throw new Reply(404, oneDriveError("itemNotFound", "The upload session was not found"));
        }
        if (method.equals("DELETE")) {
            uploads.remove(id);
            send(exchange, 204, null, null);
            return;
        }
        Matcher range = Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+)").matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Content-Range")));
        if (!range.matches()) {
            throw new Reply(400, oneDriveError("invalidRange", "Content-Range is missing or malformed"));
        }
        long from = Long.parseLong(range.group(1));
        long to = Long.parseLong(range.group(2));
        long total = Long.parseLong(range.group(3));
        if (from != session.data.size() || to - from + 1 != body.length) {
            throw new Reply(416, oneDriveError("invalidRange", "The fragment does not start at the next expected byte"));
        }
        session.data.write(body);
        if (session.data.size() < total) {
            Map<String, Object> reply = new LinkedHashMap<>();
            reply.put("expirationDateTime", format(ONEDRIVE_DATE, System.currentTimeMillis() + 3600_000));
            reply.put("nextExpectedRanges", List.of(session.data.size() + "-"));
            sendJson(exchange, 202, reply);
            return;
        }
        String rel = Tree.child(session.parentRel, session.name);
        checkOneDriveTarget(rel, session.replace ? "replace" : "fail");
        Files.write(tree.resolve(rel), session.data.toByteArray());
        uploads.remove(id);
        sendJson(exchange, 201, oneDriveItem(rel));
    }

    Map<String, Object> monitor(String id) throws Reply {
        String resource = copyResults.get(id);
        if (resource == null) {
            throw new Reply(404, oneDriveError("itemNotFound", "Unknown operation"));
        }
        Map<String, Object> status = new LinkedHashMap<>();
        status.put("status", "completed");
        status.put("percentageComplete", 100.0);
        status.put("resourceId", resource);
        return status;
    }

    Map<String, Object> oneDriveDrive() {
        Map<String, Object> drive = new LinkedHashMap<>();
        drive.put("id", DRIVE_ID);
        drive.put("name", "OneDrive");
        drive.put("driveType", "personal");
        drive.put("owner", Map.of("user", Map.of("id", "stand-in", "displayName", "Stand In")));
        long used = tree.usedBytes();
        drive.put("quota", Map.of("total", QUOTA, "used", used, "remaining", QUOTA - used, "deleted", 0, "state", "normal"));
        return drive;
    }

    Map<String, Object> oneDriveItem(String rel) throws IOException, Reply {
        Path p = tree.resolve(rel);
        boolean folder = Files.isDirectory(p);
        BasicFileAttributes attributes = Files.readAttributes(p, BasicFileAttributes.class);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", rel.isEmpty() ? "ROOT!0" : tree.id(rel));
        m.put("name", rel.isEmpty() ? "root" : Tree.name(rel));
        m.put("size", folder ? tree.size(p) : Files.size(p));
        m.put("createdDateTime", format(ONEDRIVE_DATE, attributes.creationTime().toMillis()));
        m.put("lastModifiedDateTime", format(ONEDRIVE_DATE, attributes.lastModifiedTime().toMillis()));
        m.put("webUrl", base + "/onedrive/web/" + URLEncoder.encode(rel.isEmpty() ? "Documents" : rel, StandardCharsets.UTF_8));
        if (!rel.isEmpty()) {
            String parent = Tree.parent(rel);
            m.put("parentReference", Map.of("driveId", DRIVE_ID, "id", parent.isEmpty() ? "ROOT!0" : tree.id(parent), "path", "/drive/root:" + (parent.isEmpty() ? "" : "/" + parent)));
        }
        if (folder) {
            m.put("folder", Map.of("childCount", tree.children(rel).size()));
        } else {
            m.put("file", Map.of("mimeType", "application/octet-stream"));
        }
        return m;
    }

    // ---------------------------------------------------------------------------------------------
    // Egnyte public API (v1), under /egnyte: the host <domain>.egnyte.com of any domain maps here

    static final String EGNYTE_DATE = "EEE, d MMM yyyy HH:mm:ss 'GMT'";

    /** An Egnyte error reply: {errors: [{code, description}]}. */
    static Reply egnyteError(int status, String description) {
        return new Reply(status, Map.of("errors", List.of(Map.of("code", status, "description", description))));
    }

    /** The implicit grant: puboauth/token redirects to redirect_uri#access_token=..; the API calls. */
    void handleEgnyte(HttpExchange exchange, String method, List<String> path, Map<String, String> query, byte[] body) throws IOException, Reply {
        if (path.size() >= 2 && path.get(0).equals("puboauth") && path.get(1).equals("token")) {
            String redirectUri = query.get("redirect_uri");
            if (redirectUri == null || redirectUri.isEmpty() || !query.containsKey("client_id")) {
                throw new Reply(400, "client_id and redirect_uri are required");
            }
            String access = randomToken();
            accessTokens.add(access);
            exchange.getResponseHeaders().set("Location", redirectUri + "#access_token=" + access + "&token_type=bearer&expires_in=-1");
            send(exchange, 302, null, null);
            return;
        }
        if (path.size() < 3 || !path.get(0).equals("pubapi") || !path.get(1).equals("v1")) {
            throw egnyteError(404, "Not found");
        }
        checkToken(exchange, 401, Map.of("errors", List.of(Map.of("code", 401, "description", "Not Authorized"))));
        // the path of the item: the segments after fs / fs-content (a segment may hold slashes)
        String rel = Tree.normalize(String.join("/", path.subList(3, path.size())).replaceAll("/+", "/"));
        Path p = tree.resolve(rel);
        String call = method + " " + path.get(2);
        Map<?, ?> action = call.equals("POST fs") ? (Map<?, ?>) Json.parse(new String(body, StandardCharsets.UTF_8)) : Map.of();
        boolean creates = call.equals("POST fs-content") || "add_folder".equals(action.get("action"));
        if (!Files.exists(p) && !creates) {
            throw egnyteError(404, "Item not found: /" + rel);
        }
        switch (call) {
            case "GET fs": {
                Map<String, Object> item = egnyteItem(rel);
                if (Files.isDirectory(p) && !"false".equals(query.get("list_content"))) {
                    List<Object> folders = new ArrayList<>();
                    List<Object> files = new ArrayList<>();
                    for (String child : tree.children(rel)) {
                        (Files.isDirectory(tree.resolve(child)) ? folders : files).add(egnyteItem(child));
                    }
                    item.put("folders", folders);
                    item.put("files", files);
                }
                sendJson(exchange, 200, item);
                return;
            }
            case "POST fs": {
                String name = String.valueOf(action.get("action"));
                if (name.equals("add_folder")) {
                    if (Files.exists(p)) {
                        throw egnyteError(409, "Folder already exists at this location");
                    }
                    if (!Files.isDirectory(tree.resolve(Tree.parent(rel)))) {
                        throw egnyteError(404, "Parent folder not found");
                    }
                    Files.createDirectory(p);
                    sendJson(exchange, 201, Map.of("path", "/" + rel, "folder_id", tree.id(rel)));
                    return;
                }
                if (!name.equals("copy") && !name.equals("move") || action.get("destination") == null) {
                    throw egnyteError(400, "Unknown action " + name);
                }
                String destination = Tree.normalize(String.valueOf(action.get("destination")).replaceAll("/+", "/"));
                if (destination.isEmpty() || destination.equals(rel) || destination.startsWith(rel + "/")) {
                    throw egnyteError(400, "Invalid destination");
                }
                if (Files.exists(tree.resolve(destination))) {
                    throw egnyteError(409, "Destination already exists");
                }
                if (!Files.isDirectory(tree.resolve(Tree.parent(destination)))) {
                    throw egnyteError(404, "Destination folder not found");
                }
                if (name.equals("copy")) {
                    tree.copy(rel, destination);
                } else {
                    tree.move(rel, destination);
                }
                sendJson(exchange, 200, Map.of("path", "/" + destination));
                return;
            }
            case "DELETE fs":
                if (rel.isEmpty()) {
                    throw egnyteError(403, "The root cannot be deleted");
                }
                tree.delete(rel);
                send(exchange, 200, null, null);
                return;
            case "POST fs-content": {
                if (!Files.isDirectory(tree.resolve(Tree.parent(rel))) || Files.isDirectory(p) || rel.isEmpty()) {
                    throw egnyteError(404, "Parent folder not found");
                }
                // a new version replaces the content of an existing file
                Files.write(p, body);
                Map<String, Object> reply = new LinkedHashMap<>();
                reply.put("checksum", sha512(body));
                reply.put("group_id", tree.id(rel));
                reply.put("entry_id", randomToken());
                sendJson(exchange, 200, reply);
                return;
            }
            case "GET fs-content":
                if (Files.isDirectory(p)) {
                    throw egnyteError(400, "A folder has no content");
                }
                send(exchange, 200, "application/octet-stream", Files.readAllBytes(p));
                return;
            default:
                throw egnyteError(404, "Unknown call " + call);
        }
    }

    Map<String, Object> egnyteItem(String rel) throws IOException, Reply {
        Path p = tree.resolve(rel);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("name", rel.isEmpty() ? "/" : Tree.name(rel));
        m.put("path", "/" + rel);
        if (Files.isDirectory(p)) {
            m.put("is_folder", true);
            m.put("folder_id", tree.id(rel));
        } else {
            m.put("is_folder", false);
            m.put("size", Files.size(p));
            m.put("checksum", sha512(Files.readAllBytes(p)));
            m.put("last_modified", format(EGNYTE_DATE, Files.getLastModifiedTime(p).toMillis()));
            m.put("group_id", tree.id(rel));
            m.put("entry_id", tree.id(rel) + "-1");
        }
        return m;
    }

    static String sha512(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : java.security.MessageDigest.getInstance("SHA-512").digest(data)) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Yandex Disk REST API (v1), under /yandex: cloud-api.yandex.net = /yandex/api,
    // login.yandex.ru = /yandex/login; its upload and download links point back at /yandex/link

    static final String YANDEX_DATE = "yyyy-MM-dd'T'HH:mm:ssXXX";
    final Map<String, String> yandexLinks = new HashMap<>();

    /** A Yandex error reply: {message, description, error}. */
    static Reply yandexError(int status, String error, String description) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("message", description);
        body.put("description", description);
        body.put("error", error);
        return new Reply(status, body);
    }

    /** A path of the API (disk:/a/b or /a/b) as a path in the tree. */
    static String yandexRel(String path) throws Reply {
        if (path == null) {
            throw yandexError(400, "FieldValidationError", "Error validating field \"path\": This field is required.");
        }
        return Tree.normalize(path.startsWith("disk:") ? path.substring(5) : path);
    }

    void handleYandex(HttpExchange exchange, String method, List<String> path, Map<String, String> query, byte[] body) throws IOException, Reply {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String token = authorization != null && authorization.startsWith("OAuth ") ? authorization.substring(6).trim() : null;
        if (path.size() >= 2 && path.get(0).equals("link")) {
            // the links the API hands out: PUT stores the upload, GET sends the file
            String rel = yandexLinks.remove(path.get(1));
            if (rel == null) {
                throw new Reply(404, "unknown or used link");
            }
            if (method.equals("PUT")) {
                Files.write(tree.resolve(rel), body);
                send(exchange, 201, null, null);
            } else {
                send(exchange, 200, "application/octet-stream", Files.readAllBytes(tree.resolve(rel)));
            }
            return;
        }
        if (token == null || !accessTokens.contains(token)) {
            throw yandexError(401, "UnauthorizedError", "Unauthorized");
        }
        if (!path.isEmpty() && path.get(0).equals("login")) {
            Map<String, Object> user = new LinkedHashMap<>();
            user.put("id", "1000001");
            user.put("login", "stand-in");
            user.put("real_name", "Stand In");
            user.put("display_name", "Stand In");
            user.put("default_email", "stand-in@yandex.example");
            sendJson(exchange, 200, user);
            return;
        }
        // api, v1, disk[, resources[, upload|download|copy|move]]
        if (path.size() < 3 || !path.get(0).equals("api") || !path.get(1).equals("v1") || !path.get(2).equals("disk")) {
            throw yandexError(404, "NotFoundError", "Resource not found.");
        }
        String call = method + " " + String.join("/", path.subList(3, path.size()));
        if (call.equals("GET ")) {
            long used = tree.usedBytes();
            Map<String, Object> disk = new LinkedHashMap<>();
            disk.put("trash_size", 0);
            disk.put("total_space", QUOTA);
            disk.put("used_space", used);
            disk.put("system_folders", Map.of());
            sendJson(exchange, 200, disk);
            return;
        }
        String rel = yandexRel(query.get("path"));
        Path p = tree.resolve(rel);
        switch (call) {
            case "GET resources": {
                if (!Files.exists(p)) {
                    throw yandexError(404, "DiskNotFoundError", "Resource not found.");
                }
                Map<String, Object> resource = yandexResource(rel);
                if (Files.isDirectory(p)) {
                    List<String> children = tree.children(rel);
                    int offset = Integer.parseInt(query.getOrDefault("offset", "0"));
                    int limit = Integer.parseInt(query.getOrDefault("limit", "20"));
                    List<Object> items = new ArrayList<>();
                    for (String child : children.subList(Math.min(offset, children.size()), Math.min(offset + limit, children.size()))) {
                        items.add(yandexResource(child));
                    }
                    Map<String, Object> embedded = new LinkedHashMap<>();
                    embedded.put("sort", "");
                    embedded.put("items", items);
                    embedded.put("limit", limit);
                    embedded.put("offset", offset);
                    embedded.put("path", "disk:/" + rel);
                    embedded.put("total", children.size());
                    resource.put("_embedded", embedded);
                }
                sendJson(exchange, 200, resource);
                return;
            }
            case "PUT resources":
                if (Files.exists(p)) {
                    throw yandexError(409, "DiskPathPointsToExistentDirectoryError", "Specified path \"" + query.get("path") + "\" points to existent directory.");
                }
                if (!Files.isDirectory(tree.resolve(Tree.parent(rel)))) {
                    throw yandexError(409, "DiskPathDoesntExistsError", "Specified path \"" + query.get("path") + "\" doesn't exists.");
                }
                Files.createDirectory(p);
                sendJson(exchange, 201, yandexLink("disk:/" + rel));
                return;
            case "DELETE resources":
                if (!Files.exists(p)) {
                    throw yandexError(404, "DiskNotFoundError", "Resource not found.");
                }
                if (rel.isEmpty()) {
                    throw yandexError(403, "DiskForbiddenError", "The root cannot be deleted.");
                }
                tree.delete(rel);
                send(exchange, 204, null, null);
                return;
            case "GET resources/upload": {
                if (Files.isDirectory(p) || Files.exists(p) && !"true".equals(query.get("overwrite"))) {
                    throw yandexError(409, "DiskResourceAlreadyExistsError", "Resource \"" + query.get("path") + "\" already exists.");
                }
                if (!Files.isDirectory(tree.resolve(Tree.parent(rel)))) {
                    throw yandexError(409, "DiskPathDoesntExistsError", "Specified path \"" + query.get("path") + "\" doesn't exists.");
                }
                String id = randomToken();
                yandexLinks.put(id, rel);
                Map<String, Object> link = yandexLink(base + "/yandex/link/" + id);
                link.put("operation_id", id);
                link.put("method", "PUT");
                sendJson(exchange, 200, link);
                return;
            }
            case "GET resources/download": {
                if (!Files.isRegularFile(p)) {
                    throw yandexError(404, "DiskNotFoundError", "Resource not found.");
                }
                String id = randomToken();
                yandexLinks.put(id, rel);
                sendJson(exchange, 200, yandexLink(base + "/yandex/link/" + id));
                return;
            }
            case "POST resources/copy":
            case "POST resources/move": {
                String from = yandexRel(query.get("from"));
                if (!Files.exists(tree.resolve(from))) {
                    throw yandexError(404, "DiskNotFoundError", "Resource not found.");
                }
                if (Files.exists(p) && !"true".equals(query.get("overwrite"))) {
                    throw yandexError(409, "DiskResourceAlreadyExistsError", "Resource \"" + query.get("path") + "\" already exists.");
                }
                if (!Files.isDirectory(tree.resolve(Tree.parent(rel))) || rel.equals(from) || rel.startsWith(from + "/")) {
                    throw yandexError(409, "DiskPathDoesntExistsError", "Specified path \"" + query.get("path") + "\" doesn't exists.");
                }
                if (Files.exists(p)) {
                    tree.delete(rel);
                }
                if (call.endsWith("copy")) {
                    tree.copy(from, rel);
                } else {
                    tree.move(from, rel);
                }
                sendJson(exchange, 201, yandexLink(base + "/yandex/api/v1/disk/resources?path=" + URLEncoder.encode("disk:/" + rel, StandardCharsets.UTF_8)));
                return;
            }
            default:
                throw yandexError(404, "NotFoundError", "Resource not found.");
        }
    }

    static Map<String, Object> yandexLink(String href) {
        Map<String, Object> link = new LinkedHashMap<>();
        link.put("href", href);
        link.put("method", "GET");
        link.put("templated", false);
        return link;
    }

    Map<String, Object> yandexResource(String rel) throws IOException, Reply {
        Path p = tree.resolve(rel);
        BasicFileAttributes attributes = Files.readAttributes(p, BasicFileAttributes.class);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("name", rel.isEmpty() ? "disk" : Tree.name(rel));
        m.put("path", "disk:/" + rel);
        m.put("type", attributes.isDirectory() ? "dir" : "file");
        m.put("created", format(YANDEX_DATE, attributes.creationTime().toMillis()));
        m.put("modified", format(YANDEX_DATE, attributes.lastModifiedTime().toMillis()));
        if (!attributes.isDirectory()) {
            m.put("size", attributes.size());
            m.put("mime_type", "application/octet-stream");
        }
        return m;
    }

    // ---------------------------------------------------------------------------------------------
    // Orange cloud API v1, under /orange: api.orange.com = /orange/api (OAuth, userdetails,
    // cloud/v1/folders and files), cloudapi.orange.com = /orange/content (the upload, and the
    // download links the file replies carry); the root folder's id is "Lw"

    static final String ORANGE_DATE = "yyyy-MM-dd'T'HH:mm:ssZ";

    static Reply orangeError(int status, String code, String description) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("code", code);
        body.put("message", description);
        body.put("description", description);
        return new Reply(status, body);
    }

    String orangeId(String rel) {
        return rel.isEmpty() ? "Lw" : tree.id(rel);
    }

    /** The path of a folder (folder true) or file id; 404 when there is none of that kind. */
    String orangeItem(String id, boolean folder) throws Reply {
        String rel = tree.rel(id);
        if (rel == null || !Files.exists(tree.resolve(rel)) || Files.isDirectory(tree.resolve(rel)) != folder) {
            throw orangeError(404, "40", (folder ? "Folder " : "File ") + id + " not found");
        }
        return rel;
    }

    @SuppressWarnings("unchecked")
    void handleOrange(HttpExchange exchange, String method, List<String> path, Map<String, String> query, byte[] body) throws IOException, Reply {
        if (path.size() > 1 && path.get(1).equals("oauth")) {
            handleOAuth(exchange, method, path, query, body);
            return;
        }
        checkToken(exchange, 401, Map.of("code", "42", "message", "Expired credentials", "description", "The access token has expired or is invalid"));
        String host = path.isEmpty() ? "" : path.get(0);
        List<String> rest = path.subList(Math.min(1, path.size()), path.size());
        if (host.equals("api") && rest.size() == 4 && rest.get(0).equals("userdetails")) {
            sendJson(exchange, 200, Map.of("sub", "stand-in", "name", "Stand In", "email", "stand-in@orange.example"));
            return;
        }
        if (rest.size() < 3 || !rest.get(0).equals("cloud") || !rest.get(1).equals("v1")) {
            throw orangeError(404, "60", "Resource not found");
        }
        List<String> call = rest.subList(2, rest.size());
        Map<String, Object> json = body.length == 0 || !method.equals("POST") || host.equals("content") ? Map.of()
                : (Map<String, Object>) Json.parse(new String(body, StandardCharsets.UTF_8));
        if (host.equals("content")) {
            if (method.equals("POST") && call.equals(List.of("files", "content"))) {
                // an upload; a name in use gets a free one, as the service does, and the reply names it
                String parent = orangeItem(query.getOrDefault("folder", "Lw"), true);
                String name = query.get("name");
                String rel = Tree.child(parent, name);
                for (int i = 1; Files.exists(tree.resolve(rel)); i++) {
                    int dot = name.lastIndexOf('.');
                    rel = Tree.child(parent, dot > 0 ? name.substring(0, dot) + " (" + i + ")" + name.substring(dot) : name + " (" + i + ")");
                }
                Files.write(tree.resolve(rel), body);
                sendJson(exchange, 201, Map.of("fileId", orangeId(rel), "fileName", Tree.name(rel), "hash", sha512(body)));
                return;
            }
            if (method.equals("GET") && call.size() == 3 && call.get(0).equals("files") && call.get(2).equals("content")) {
                send(exchange, 200, "application/octet-stream", Files.readAllBytes(tree.resolve(orangeItem(call.get(1), false))));
                return;
            }
            throw orangeError(404, "60", "Resource not found");
        }
        boolean folder = call.get(0).equals("folders");
        if (!folder && !call.get(0).equals("files")) {
            throw orangeError(404, "60", "Resource not found");
        }
        if (call.size() == 1 && folder && method.equals("POST")) {
            String parent = orangeItem(String.valueOf(json.getOrDefault("parentFolderId", "Lw")), true);
            String rel = Tree.child(parent, String.valueOf(json.get("name")));
            if (Files.exists(tree.resolve(rel))) {
                throw orangeError(409, "61", "A folder with this name already exists");
            }
            Files.createDirectory(tree.resolve(rel));
            sendJson(exchange, 201, orangeEntry(rel, false));
            return;
        }
        if (call.size() != 2) {
            throw orangeError(404, "60", "Resource not found");
        }
        String rel = orangeItem(call.get(1), folder);
        switch (method) {
            case "GET":
                sendJson(exchange, 200, orangeEntry(rel, folder));
                return;
            case "DELETE":
                if (rel.isEmpty()) {
                    throw orangeError(403, "62", "The root folder cannot be deleted");
                }
                tree.delete(rel);
                send(exchange, 204, null, null);
                return;
            case "POST": {
                String target;
                if (json.containsKey("parentFolderId")) {
                    String parent = orangeItem(String.valueOf(json.get("parentFolderId")), true);
                    if (parent.equals(rel) || parent.startsWith(rel + "/") || rel.isEmpty()) {
                        throw orangeError(403, "63", "Invalid target folder");
                    }
                    target = Tree.child(parent, Tree.name(rel));
                } else if (json.containsKey("name")) {
                    target = Tree.child(Tree.parent(rel), String.valueOf(json.get("name")));
                } else {
                    throw orangeError(400, "20", "Nothing to change");
                }
                if (Files.exists(tree.resolve(target))) {
                    throw orangeError(409, "61", "An item with this name already exists");
                }
                if ("true".equals(String.valueOf(json.get("clone")))) {
                    tree.copy(rel, target);
                } else {
                    tree.move(rel, target);
                }
                sendJson(exchange, 200, orangeEntry(target, false));
                return;
            }
            default:
                throw orangeError(405, "21", "Method not allowed");
        }
    }

    /** A folder (with its subfolders and files when listed) or a file of the Orange API. */
    Map<String, Object> orangeEntry(String rel, boolean list) throws IOException, Reply {
        Path p = tree.resolve(rel);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", orangeId(rel));
        m.put("name", rel.isEmpty() ? "/" : Tree.name(rel));
        if (!rel.isEmpty()) {
            m.put("parentId", orangeId(Tree.parent(rel)));
        }
        if (Files.isDirectory(p)) {
            if (list) {
                List<Object> folders = new ArrayList<>();
                List<Object> files = new ArrayList<>();
                for (String child : tree.children(rel)) {
                    (Files.isDirectory(tree.resolve(child)) ? folders : files).add(orangeEntry(child, false));
                }
                m.put("subfolders", folders);
                m.put("files", files);
            }
        } else {
            BasicFileAttributes attributes = Files.readAttributes(p, BasicFileAttributes.class);
            m.put("size", attributes.size());
            m.put("creationDate", format(ORANGE_DATE, attributes.creationTime().toMillis()));
            m.put("lastUpdateDate", format(ORANGE_DATE, attributes.lastModifiedTime().toMillis()));
            m.put("downloadUrl", base + "/orange/content/cloud/v1/files/" + orangeId(rel) + "/content");
        }
        return m;
    }

    // ---------------------------------------------------------------------------------------------
    // hubiC, under /hubic: api.hubic.com = /hubic/api (OAuth, 1.0/account, account/usage,
    // account/credentials), and the OpenStack Swift endpoint those credentials hand out,
    // /hubic/swift/v1/AUTH_stand-in, whose container "default" is the tree: an object name is a
    // path, a name ending in / with Content-Type application/directory is a folder marker (a
    // folder on disk). The program's host setting points both hosts at this one address, so
    // the program can no longer tell them apart by host: the account calls take the Swift token
    // as well as the bearer token.

    final Set<String> swiftTokens = new HashSet<>();

    void handleHubic(HttpExchange exchange, String method, List<String> path, Map<String, String> query, byte[] body) throws IOException, Reply {
        if (path.size() > 1 && path.get(0).equals("api") && path.get(1).equals("oauth")) {
            handleOAuth(exchange, method, path, query, body);
            return;
        }
        String swiftToken = exchange.getRequestHeaders().getFirst("X-Auth-Token");
        if (path.size() >= 3 && path.get(0).equals("api") && path.get(1).equals("1.0") && path.get(2).equals("account")) {
            if (swiftToken == null || !swiftTokens.contains(swiftToken)) {
                checkToken(exchange, 401, Map.of("error", "invalid_token", "error_description", "not found"));
            }
            String call = String.join("/", path.subList(3, path.size()));
            switch (call) {
                case "":
                    sendJson(exchange, 200, Map.of("email", "stand-in@hubic.example", "firstname", "Stand", "lastname", "In",
                            "language", "en", "status", "ok", "offer", "25g"));
                    return;
                case "usage":
                    sendJson(exchange, 200, Map.of("quota", QUOTA, "used", tree.usedBytes()));
                    return;
                case "credentials": {
                    String token = randomToken();
                    swiftTokens.add(token);
                    sendJson(exchange, 200, Map.of("token", token, "endpoint", base + "/hubic/swift/v1/AUTH_stand-in",
                            "expires", format(DROPBOX_DATE, System.currentTimeMillis() + 86_400_000L)));
                    return;
                }
                default:
                    throw new Reply(404, Map.of("error", "not_found"));
            }
        }
        // swift, v1, AUTH_stand-in, default[, object name...]
        if (path.size() < 4 || !path.get(0).equals("swift") || !path.get(3).equals("default")) {
            throw new Reply(404, "<html><h1>Not Found</h1><p>The resource could not be found.</p></html>");
        }
        if (swiftToken == null || !swiftTokens.contains(swiftToken)) {
            throw new Reply(401, "<html><h1>Unauthorized</h1><p>This server could not verify that you are authorized to access the document you requested.</p></html>");
        }
        String raw = exchange.getRequestURI().getRawPath();
        String object = URLDecoder.decode(raw.substring(raw.indexOf("/default") + "/default".length()).replaceFirst("^/", "").replace("+", "%2B"), StandardCharsets.UTF_8);
        String rel = Tree.normalize(object);
        Path p = tree.resolve(rel);
        if (object.isEmpty()) {
            if (!method.equals("GET")) {
                throw new Reply(405, "Method Not Allowed");
            }
            sendJson(exchange, 200, swiftListing(query.getOrDefault("prefix", ""), query.get("delimiter")));
            return;
        }
        boolean marker = object.endsWith("/") || "application/directory".equals(exchange.getRequestHeaders().getFirst("Content-Type"));
        switch (method) {
            case "PUT":
                if (marker) {
                    Files.createDirectories(p);
                } else {
                    Files.createDirectories(p.getParent());
                    Files.write(p, body);
                }
                exchange.getResponseHeaders().set("ETag", md5(marker ? new byte[0] : body));
                exchange.getResponseHeaders().set("Last-Modified", format(HTTP_DATE, Files.getLastModifiedTime(p).toMillis()));
                send(exchange, 201, "text/html; charset=UTF-8", null);
                return;
            case "GET":
            case "HEAD":
                if (!Files.exists(p) || Files.isDirectory(p) != object.endsWith("/")) {
                    throw new Reply(404, "<html><h1>Not Found</h1><p>The resource could not be found.</p></html>");
                }
                exchange.getResponseHeaders().set("Last-Modified", format(HTTP_DATE, Files.getLastModifiedTime(p).toMillis()));
                if (Files.isDirectory(p)) {
                    send(exchange, 200, "application/directory", null);
                } else {
                    send(exchange, 200, "application/octet-stream", method.equals("HEAD") ? null : Files.readAllBytes(p));
                }
                return;
            case "DELETE":
                if (!Files.exists(p)) {
                    throw new Reply(404, "<html><h1>Not Found</h1><p>The resource could not be found.</p></html>");
                }
                // a folder marker goes with its folder once the objects under it are gone
                if (!Files.isDirectory(p) || tree.children(rel).isEmpty()) {
                    tree.delete(rel);
                }
                send(exchange, 204, null, null);
                return;
            case "COPY": {
                String destination = exchange.getRequestHeaders().getFirst("Destination");
                if (destination == null) {
                    throw new Reply(412, "Destination header is required");
                }
                destination = URLDecoder.decode(destination.replace("+", "%2B"), StandardCharsets.UTF_8).replaceFirst("^/", "");
                if (!destination.startsWith("default/")) {
                    throw new Reply(404, "<html><h1>Not Found</h1><p>The container could not be found.</p></html>");
                }
                if (!Files.exists(p)) {
                    throw new Reply(404, "<html><h1>Not Found</h1><p>The resource could not be found.</p></html>");
                }
                Path target = tree.resolve(Tree.normalize(destination.substring("default/".length())));
                if (Files.isDirectory(p)) {
                    Files.createDirectories(target);
                } else {
                    Files.createDirectories(target.getParent());
                    Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
                }
                send(exchange, 201, "text/html; charset=UTF-8", null);
                return;
            }
            default:
                throw new Reply(405, "Method Not Allowed");
        }
    }

    static final String HTTP_DATE = "EEE, dd MMM yyyy HH:mm:ss 'GMT'";

    /** A container listing: the objects under prefix, those past a further delimiter as subdir entries. */
    List<Object> swiftListing(String prefix, String delimiter) throws IOException, Reply {
        List<Object> entries = new ArrayList<>();
        String folder = Tree.normalize(prefix.contains("/") ? prefix.substring(0, prefix.lastIndexOf('/')) : "");
        Path dir = tree.resolve(folder);
        if (!Files.isDirectory(dir)) {
            return entries;
        }
        if (!folder.isEmpty() && prefix.equals(folder + "/")) {
            entries.add(swiftObject(folder + "/", dir));
        }
        for (String child : tree.children(folder)) {
            Path c = tree.resolve(child);
            if (!child.startsWith(prefix) && !(child + "/").startsWith(prefix)) {
                continue;
            }
            if (Files.isDirectory(c)) {
                if (delimiter != null) {
                    entries.add(Map.of("subdir", child + "/"));
                } else {
                    entries.add(swiftObject(child + "/", c));
                }
            } else {
                entries.add(swiftObject(child, c));
            }
        }
        return entries;
    }

    static Map<String, Object> swiftObject(String name, Path p) throws IOException {
        boolean folder = Files.isDirectory(p);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("name", name);
        m.put("hash", md5(folder ? new byte[0] : Files.readAllBytes(p)));
        m.put("bytes", folder ? 0 : Files.size(p));
        m.put("content_type", folder ? "application/directory" : "application/octet-stream");
        m.put("last_modified", format("yyyy-MM-dd'T'HH:mm:ss.SSS'000'", Files.getLastModifiedTime(p).toMillis()));
        return m;
    }

    static String md5(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : java.security.MessageDigest.getInstance("MD5").digest(data)) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Amazon Cloud Drive v1, under /amazon: drive.amazonaws.com = /amazon/drive (the endpoint
    // discovery, which hands out /amazon/metadata/ and /amazon/content/), www.amazon.com = /oauth
    // (ap/oa), api.amazon.com = /oauth (auth/o2/token); nodes are the tree's items, the root
    // node's id is "0"

    static final String AMAZON_DATE = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    static Reply amazonError(int status, String code, String message) {
        return new Reply(status, Map.of("code", code, "message", message, "logref", "stand-in-" + System.nanoTime()));
    }

    /** The path of a node id (folders only when folder is set); 404 when there is none. */
    String amazonNode(String id, boolean folder) throws Reply {
        String rel = tree.rel(id);
        if (rel == null || !Files.exists(tree.resolve(rel)) || folder && !Files.isDirectory(tree.resolve(rel))) {
            throw amazonError(404, "NOT_FOUND", "Node " + id + " not found");
        }
        return rel;
    }

    void amazonFree(String rel) throws Reply {
        if (Files.exists(tree.resolve(rel))) {
            throw amazonError(409, "NAME_ALREADY_EXISTS", "Node with the name " + Tree.name(rel) + " already exists under parent");
        }
    }

    void handleAmazon(HttpExchange exchange, String method, List<String> path, Map<String, String> query, byte[] body) throws IOException, Reply {
        checkToken(exchange, 401, Map.of("message", "Token has expired", "code", "UNAUTHORIZED"));
        String host = path.isEmpty() ? "" : path.get(0);
        List<String> call = path.subList(Math.min(1, path.size()), path.size());
        if (host.equals("drive")) {
            if (!call.equals(List.of("drive", "v1", "account", "endpoint"))) {
                throw amazonError(404, "NOT_FOUND", "Unknown resource");
            }
            Map<String, Object> endpoint = new LinkedHashMap<>();
            endpoint.put("customerExists", true);
            endpoint.put("contentUrl", base + "/amazon/content/");
            endpoint.put("metadataUrl", base + "/amazon/metadata/");
            sendJson(exchange, 200, endpoint);
            return;
        }
        String resource = String.join("/", call);
        if (host.equals("content")) {
            if (method.equals("POST") && resource.equals("nodes")) {
                Multipart multipart = Multipart.parse(exchange.getRequestHeaders().getFirst("Content-Type"), body);
                Map<String, Object> metadata = multipart.json("metadata");
                byte[] data = multipart.file();
                if (metadata == null || data == null || !"FILE".equals(metadata.get("kind")) || !(metadata.get("parents") instanceof List)) {
                    throw amazonError(400, "INVALID_INPUT", "metadata (kind FILE, name, parents) and content are required");
                }
                String rel = Tree.child(amazonNode(String.valueOf(((List<?>) metadata.get("parents")).get(0)), true), String.valueOf(metadata.get("name")));
                amazonFree(rel);
                Files.write(tree.resolve(rel), data);
                sendJson(exchange, 201, amazonNodeJson(rel));
                return;
            }
            if (call.size() == 3 && call.get(0).equals("nodes") && call.get(2).equals("content")) {
                String rel = amazonNode(call.get(1), false);
                if (Files.isDirectory(tree.resolve(rel))) {
                    throw amazonError(400, "INVALID_INPUT", "A folder has no content");
                }
                if (method.equals("PUT")) {
                    byte[] data = Multipart.parse(exchange.getRequestHeaders().getFirst("Content-Type"), body).file();
                    if (data == null) {
                        throw amazonError(400, "INVALID_INPUT", "content is required");
                    }
                    Files.write(tree.resolve(rel), data);
                    sendJson(exchange, 200, amazonNodeJson(rel));
                } else {
                    send(exchange, 200, "application/octet-stream", Files.readAllBytes(tree.resolve(rel)));
                }
                return;
            }
            throw amazonError(404, "NOT_FOUND", "Unknown resource");
        }
        if (!host.equals("metadata")) {
            throw amazonError(404, "NOT_FOUND", "Unknown resource");
        }
        if (method.equals("GET") && resource.equals("account/quota")) {
            Map<String, Object> quota = new LinkedHashMap<>();
            quota.put("quota", QUOTA);
            quota.put("lastCalculated", format(AMAZON_DATE, System.currentTimeMillis()));
            quota.put("available", QUOTA - tree.usedBytes());
            sendJson(exchange, 200, quota);
            return;
        }
        if (method.equals("GET") && resource.equals("nodes") && "isRoot:true".equals(query.get("filters"))) {
            sendJson(exchange, 200, Map.of("count", 1, "data", List.of(amazonNodeJson(""))));
            return;
        }
        if (method.equals("POST") && resource.equals("nodes")) {
            Map<?, ?> node = (Map<?, ?>) Json.parse(new String(body, StandardCharsets.UTF_8));
            if (!"FOLDER".equals(node.get("kind")) || !(node.get("parents") instanceof List)) {
                throw amazonError(400, "INVALID_INPUT", "kind FOLDER, name and parents are required");
            }
            String rel = Tree.child(amazonNode(String.valueOf(((List<?>) node.get("parents")).get(0)), true), String.valueOf(node.get("name")));
            amazonFree(rel);
            Files.createDirectory(tree.resolve(rel));
            sendJson(exchange, 201, amazonNodeJson(rel));
            return;
        }
        if (call.size() >= 2 && call.get(0).equals("nodes")) {
            String rel = amazonNode(call.get(1), call.size() == 3);
            if (method.equals("GET") && call.size() == 3 && call.get(2).equals("children")) {
                List<Object> data = new ArrayList<>();
                for (String child : tree.children(rel)) {
                    data.add(amazonNodeJson(child));
                }
                sendJson(exchange, 200, Map.of("count", data.size(), "data", data));
                return;
            }
            if (method.equals("GET") && call.size() == 2) {
                sendJson(exchange, 200, amazonNodeJson(rel));
                return;
            }
            if (method.equals("PATCH") && call.size() == 2) {
                // a new name, or (as the program sends it) new parents: the node moves there
                Map<?, ?> node = (Map<?, ?>) Json.parse(new String(body, StandardCharsets.UTF_8));
                String target = rel;
                if (node.get("parents") instanceof List) {
                    String parent = amazonNode(String.valueOf(((List<?>) node.get("parents")).get(0)), true);
                    if (parent.equals(rel) || parent.startsWith(rel + "/") || rel.isEmpty()) {
                        throw amazonError(400, "INVALID_INPUT", "A node cannot move into itself");
                    }
                    target = Tree.child(parent, Tree.name(rel));
                }
                if (node.get("name") != null) {
                    target = Tree.child(Tree.parent(target), String.valueOf(node.get("name")));
                }
                if (!target.equals(rel)) {
                    amazonFree(target);
                    tree.move(rel, target);
                }
                sendJson(exchange, 200, amazonNodeJson(target));
                return;
            }
        }
        if (method.equals("PUT") && call.size() == 2 && call.get(0).equals("trash")) {
            String rel = amazonNode(call.get(1), false);
            if (rel.isEmpty()) {
                throw amazonError(400, "INVALID_INPUT", "The root cannot be trashed");
            }
            Map<String, Object> node = amazonNodeJson(rel);
            node.put("status", "TRASH");
            tree.delete(rel);
            sendJson(exchange, 200, node);
            return;
        }
        throw amazonError(404, "NOT_FOUND", "Unknown resource");
    }

    Map<String, Object> amazonNodeJson(String rel) throws IOException, Reply {
        Path p = tree.resolve(rel);
        BasicFileAttributes attributes = Files.readAttributes(p, BasicFileAttributes.class);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", rel.isEmpty() ? "0" : tree.id(rel));
        if (!rel.isEmpty()) {
            m.put("name", Tree.name(rel));
            m.put("parents", List.of(Tree.parent(rel).isEmpty() ? "0" : tree.id(Tree.parent(rel))));
        }
        m.put("kind", attributes.isDirectory() ? "FOLDER" : "FILE");
        m.put("status", "AVAILABLE");
        m.put("isRoot", rel.isEmpty());
        m.put("createdDate", format(AMAZON_DATE, attributes.creationTime().toMillis()));
        m.put("modifiedDate", format(AMAZON_DATE, attributes.lastModifiedTime().toMillis()));
        if (!attributes.isDirectory()) {
            m.put("contentProperties", Map.of("size", attributes.size(), "md5", md5(Files.readAllBytes(p)), "contentType", "application/octet-stream"));
        }
        return m;
    }

    // ---------------------------------------------------------------------------------------------
    // SugarSync's XML API, under /sugarsync (api.sugarsync.com): app-authorization (user name and
    // password -> a refresh token in Location), authorization (refresh token -> an access token in
    // Location, sent back raw in Authorization), user, the user's folders collection (the tree's
    // root), folder/{id}[/contents], file/{id}[/data, /version]; resources are named by URLs

    final Set<String> sugarSyncRefreshTokens = new HashSet<>();
    static final String SUGARSYNC_DATE = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

    String sugarSyncUrl(String rel, boolean folder) {
        if (rel.isEmpty()) {
            return base + "/sugarsync/user/1/folders";
        }
        return base + "/sugarsync/" + (folder ? "folder" : "file") + "/:sc:1:" + tree.id(rel);
    }

    /** The path of a folder / file URL's last segments; 404 when there is no such item. */
    String sugarSyncItem(List<String> path, boolean folder) throws Reply {
        String rel = path.get(0).equals("user") ? "" : tree.rel(path.get(1).replaceFirst("^:sc:1:", ""));
        if (rel == null || !Files.exists(tree.resolve(rel)) || Files.isDirectory(tree.resolve(rel)) != folder) {
            throw new Reply(404, "Not Found");
        }
        return rel;
    }

    static org.w3c.dom.Element xml(byte[] body) throws Reply {
        try {
            javax.xml.parsers.DocumentBuilderFactory factory = javax.xml.parsers.DocumentBuilderFactory.newInstance();
            factory.setExpandEntityReferences(false);
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            return factory.newDocumentBuilder().parse(new java.io.ByteArrayInputStream(body)).getDocumentElement();
        } catch (Exception e) {
            throw new Reply(400, "Bad Request: " + e.getMessage());
        }
    }

    static String child(org.w3c.dom.Element element, String name) {
        org.w3c.dom.NodeList list = element.getElementsByTagName(name);
        return list.getLength() == 0 ? null : list.item(0).getTextContent();
    }

    static String escapeXml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    void handleSugarSync(HttpExchange exchange, String method, List<String> path, byte[] body) throws IOException, Reply {
        if (method.equals("POST") && path.equals(List.of("app-authorization"))) {
            org.w3c.dom.Element request = xml(body);
            if (!request.getTagName().equals("appAuthorization") || child(request, "username") == null || child(request, "username").isEmpty()
                    || child(request, "password") == null || child(request, "password").isEmpty() || child(request, "accessKeyId") == null) {
                throw new Reply(400, "Bad Request");
            }
            String refresh = base + "/sugarsync/app-authorization/" + randomToken();
            sugarSyncRefreshTokens.add(refresh);
            exchange.getResponseHeaders().set("Location", refresh);
            send(exchange, 201, null, null);
            return;
        }
        if (method.equals("POST") && path.equals(List.of("authorization"))) {
            org.w3c.dom.Element request = xml(body);
            if (!request.getTagName().equals("tokenAuthRequest") || !sugarSyncRefreshTokens.contains(child(request, "refreshToken"))) {
                throw new Reply(401, "Authorization required");
            }
            String access = base + "/sugarsync/authorization/" + randomToken();
            accessTokens.add(access);
            exchange.getResponseHeaders().set("Location", access);
            send(exchange, 201, "application/xml; charset=UTF-8", ("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?><authorization><expiration>"
                    + format(SUGARSYNC_DATE, System.currentTimeMillis() + 3600_000) + "</expiration><user>" + base + "/sugarsync/user/1</user></authorization>")
                    .getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (!accessTokens.contains(exchange.getRequestHeaders().getFirst("Authorization"))) {
            throw new Reply(401, "Authorization required");
        }
        if (method.equals("GET") && path.equals(List.of("user"))) {
            String u = base + "/sugarsync/user/1";
            sendXml(exchange, 200, "<user><username>stand-in@sugarsync.example</username><nickname>Stand In</nickname><salt>c3RhbmQtaW4=</salt>"
                    + "<quota><limit>" + QUOTA + "</limit><usage>" + tree.usedBytes() + "</usage></quota>"
                    + "<workspaces>" + u + "/workspaces/contents</workspaces><syncfolders>" + u + "/folders/contents</syncfolders>"
                    + "<deleted>" + u + "/deleted</deleted><magicBriefcase>" + u + "/magicBriefcase</magicBriefcase>"
                    + "<webArchive>" + u + "/webArchive</webArchive><mobilePhotos>" + u + "/mobilePhotos</mobilePhotos>"
                    + "<albums>" + u + "/albums/contents</albums><recentActivities>" + u + "/recentActivities/contents</recentActivities>"
                    + "<receivedShares>" + u + "/receivedShares/contents</receivedShares><publicLinks>" + u + "/publicLinks/contents</publicLinks>"
                    + "<maximumPublicLinkSize>25</maximumPublicLinkSize></user>");
            return;
        }
        boolean root = path.size() >= 3 && path.get(0).equals("user") && path.get(1).equals("1") && path.get(2).equals("folders");
        boolean folder = root || path.size() >= 2 && path.get(0).equals("folder");
        if (!folder && !(path.size() >= 2 && path.get(0).equals("file"))) {
            throw new Reply(404, "Not Found");
        }
        String rel = sugarSyncItem(path, folder);
        List<String> rest = path.subList(root ? 3 : 2, path.size());
        String call = method + " " + String.join("/", rest);
        if (folder) {
            switch (call) {
                case "GET ":
                    sendXml(exchange, 200, sugarSyncFolder(rel));
                    return;
                case "GET contents": {
                    StringBuilder contents = new StringBuilder();
                    List<String> children = tree.children(rel);
                    for (String child : children) {
                        if (Files.isDirectory(tree.resolve(child))) {
                            contents.append("<collection type=\"folder\"><displayName>").append(escapeXml(Tree.name(child)))
                                    .append("</displayName><ref>").append(sugarSyncUrl(child, true)).append("</ref><contents>")
                                    .append(sugarSyncUrl(child, true)).append("/contents</contents></collection>");
                        }
                    }
                    for (String child : children) {
                        if (!Files.isDirectory(tree.resolve(child))) {
                            Path p = tree.resolve(child);
                            contents.append("<file><displayName>").append(escapeXml(Tree.name(child))).append("</displayName><ref>")
                                    .append(sugarSyncUrl(child, false)).append("</ref><size>").append(Files.size(p)).append("</size><lastModified>")
                                    .append(format(SUGARSYNC_DATE, Files.getLastModifiedTime(p).toMillis())).append("</lastModified>")
                                    .append("<mediaType>application/octet-stream</mediaType><presentOnServer>true</presentOnServer><fileData>")
                                    .append(sugarSyncUrl(child, false)).append("/data</fileData></file>");
                        }
                    }
                    sendXml(exchange, 200, "<collectionContents start=\"0\" hasMore=\"false\" end=\"" + children.size() + "\">" + contents + "</collectionContents>");
                    return;
                }
                case "POST ": {
                    org.w3c.dom.Element request = xml(body);
                    String name = child(request, "displayName");
                    String target = Tree.child(rel, name);
                    if (Files.exists(tree.resolve(target))) {
                        throw new Reply(409, "An item named " + name + " exists in this folder");
                    }
                    switch (request.getTagName()) {
                        case "folder":
                            Files.createDirectory(tree.resolve(target));
                            break;
                        case "file":
                            Files.write(tree.resolve(target), new byte[0]);
                            break;
                        case "fileCopy": {
                            String source = request.getAttribute("source");
                            List<String> sourcePath = new ArrayList<>(Arrays.asList(source.substring(source.indexOf("/sugarsync/") + "/sugarsync/".length()).split("/")));
                            tree.copy(sugarSyncItem(sourcePath, false), target);
                            break;
                        }
                        default:
                            throw new Reply(400, "Bad Request");
                    }
                    exchange.getResponseHeaders().set("Location", sugarSyncUrl(target, request.getTagName().equals("folder")));
                    send(exchange, 201, null, null);
                    return;
                }
                case "PUT ":
                    sugarSyncUpdate(exchange, rel, xml(body));
                    return;
                case "DELETE ":
                    if (rel.isEmpty()) {
                        throw new Reply(403, "Forbidden");
                    }
                    tree.delete(rel);
                    send(exchange, 204, null, null);
                    return;
                default:
                    throw new Reply(404, "Not Found");
            }
        }
        Path p = tree.resolve(rel);
        if (call.equals("GET ")) {
            sendXml(exchange, 200, "<file><displayName>" + escapeXml(Tree.name(rel)) + "</displayName><dsid>/sc/1/" + tree.id(rel) + "</dsid>"
                    + "<timeCreated>" + format(SUGARSYNC_DATE, Files.readAttributes(p, BasicFileAttributes.class).creationTime().toMillis()) + "</timeCreated>"
                    + "<parent>" + sugarSyncUrl(Tree.parent(rel), true) + "</parent><size>" + Files.size(p) + "</size>"
                    + "<lastModified>" + format(SUGARSYNC_DATE, Files.getLastModifiedTime(p).toMillis()) + "</lastModified>"
                    + "<mediaType>application/octet-stream</mediaType><presentOnServer>true</presentOnServer>"
                    + "<fileData>" + sugarSyncUrl(rel, false) + "/data</fileData><versions>" + sugarSyncUrl(rel, false) + "/version</versions>"
                    + "<publicLink enabled=\"false\"/></file>");
        } else if (call.equals("GET data")) {
            send(exchange, 200, "application/octet-stream", Files.readAllBytes(p));
        } else if (call.equals("PUT data") || method.equals("PUT") && rest.size() == 3 && rest.get(0).equals("version") && rest.get(2).equals("data")) {
            Files.write(p, body);
            send(exchange, 204, null, null);
        } else if (call.equals("POST version")) {
            exchange.getResponseHeaders().set("Location", sugarSyncUrl(rel, false) + "/version/" + System.currentTimeMillis());
            send(exchange, 201, null, null);
        } else if (call.equals("PUT ")) {
            sugarSyncUpdate(exchange, rel, xml(body));
        } else if (call.equals("DELETE ")) {
            tree.delete(rel);
            send(exchange, 204, null, null);
        } else {
            throw new Reply(404, "Not Found");
        }
    }

    /** PUT on a folder or file: a new displayName renames it, a new parent moves it. */
    void sugarSyncUpdate(HttpExchange exchange, String rel, org.w3c.dom.Element request) throws IOException, Reply {
        if (rel.isEmpty()) {
            throw new Reply(403, "Forbidden");
        }
        String parent = Tree.parent(rel);
        String newParent = child(request, "parent");
        if (newParent != null) {
            List<String> parentPath = new ArrayList<>(Arrays.asList(newParent.substring(newParent.indexOf("/sugarsync/") + "/sugarsync/".length()).split("/")));
            parent = sugarSyncItem(parentPath, true);
            if (parent.equals(rel) || parent.startsWith(rel + "/")) {
                throw new Reply(400, "Bad Request");
            }
        }
        String name = child(request, "displayName") == null ? Tree.name(rel) : child(request, "displayName");
        String target = Tree.child(parent, name);
        if (!target.equals(rel)) {
            if (Files.exists(tree.resolve(target))) {
                throw new Reply(409, "An item named " + name + " exists in the target folder");
            }
            tree.move(rel, target);
        }
        send(exchange, 204, null, null);
    }

    String sugarSyncFolder(String rel) throws IOException, Reply {
        String url = sugarSyncUrl(rel, true);
        return "<folder><displayName>" + escapeXml(rel.isEmpty() ? "Sync Folders" : Tree.name(rel)) + "</displayName><dsid>/sc/1/" + (rel.isEmpty() ? "0" : tree.id(rel))
                + "</dsid><timeCreated>" + format(SUGARSYNC_DATE, Files.readAttributes(tree.resolve(rel), BasicFileAttributes.class).creationTime().toMillis())
                + "</timeCreated>" + (rel.isEmpty() ? "" : "<parent>" + sugarSyncUrl(Tree.parent(rel), true) + "</parent>")
                + "<collections>" + url + "/contents?type=folder</collections><files>" + url + "/contents?type=file</files><contents>" + url
                + "/contents</contents><sharing enabled=\"false\"/></folder>";
    }

    void sendXml(HttpExchange exchange, int status, String xml) throws IOException {
        send(exchange, status, "application/xml; charset=UTF-8", ("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>" + xml).getBytes(StandardCharsets.UTF_8));
    }

    // ---------------------------------------------------------------------------------------------
    // the tree on disk, with ids that stay with an item when it is renamed or moved

    static final class Tree {
        /** a folder under the root that no listing shows (Drive copies waiting for their place) */
        static final String HOLD = ".stand-in-hold";
        final Path root;
        final Map<String, String> idToRel = new HashMap<>();
        final Map<String, String> relToId = new HashMap<>();
        long nextId = 1001;

        Tree(Path root) {
            this.root = root;
            idToRel.put("ROOT!0", "");
            idToRel.put("0AStubRoot", "");
            idToRel.put("0", "");
            idToRel.put("Lw", "");
            relToId.put("", "0");
        }

        static String normalize(String path) {
            String rel = path;
            while (rel.startsWith("/")) {
                rel = rel.substring(1);
            }
            while (rel.endsWith("/")) {
                rel = rel.substring(0, rel.length() - 1);
            }
            return rel;
        }

        static String child(String parent, String name) throws Reply {
            if (name == null || name.isEmpty() || name.equals(".") || name.equals("..") || name.contains("\\")) {
                throw new Reply(400, "illegal name");
            }
            return parent.isEmpty() ? normalize(name) : parent + "/" + normalize(name);
        }

        static String parent(String rel) {
            int slash = rel.lastIndexOf('/');
            return slash < 0 ? "" : rel.substring(0, slash);
        }

        static String name(String rel) {
            return rel.substring(rel.lastIndexOf('/') + 1);
        }

        Path resolve(String rel) throws Reply {
            Path p = root.resolve(rel).normalize();
            if (!p.startsWith(root)) {
                throw new Reply(400, "path outside the root");
            }
            return p;
        }

        String id(String rel) {
            return relToId.computeIfAbsent(rel, r -> {
                String id = String.valueOf(nextId++);
                idToRel.put(id, r);
                return id;
            });
        }

        /** The path of an id; an id never handed out, or of a deleted item, has none. */
        String rel(String id) {
            return id == null ? null : idToRel.get(id);
        }

        List<String> children(String rel) throws IOException, Reply {
            List<String> children = new ArrayList<>();
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(resolve(rel))) {
                for (Path child : stream) {
                    if (rel.isEmpty() && child.getFileName().toString().equals(HOLD)) {
                        continue;
                    }
                    children.add(rel.isEmpty() ? child.getFileName().toString() : rel + "/" + child.getFileName());
                }
            }
            children.sort(Comparator.naturalOrder());
            return children;
        }

        void copy(String from, String to) throws IOException, Reply {
            Path source = resolve(from);
            Path target = resolve(to);
            if (Files.isDirectory(source)) {
                Files.createDirectory(target);
                for (String child : children(from)) {
                    copy(child, to + "/" + name(child));
                }
            } else {
                Files.copy(source, target, StandardCopyOption.COPY_ATTRIBUTES);
            }
        }

        void move(String from, String to) throws IOException, Reply {
            Files.move(resolve(from), resolve(to));
            remap(from, to);
        }

        void delete(String rel) throws IOException, Reply {
            Path p = resolve(rel);
            if (Files.isDirectory(p)) {
                for (String child : children(rel)) {
                    delete(child);
                }
            }
            Files.delete(p);
            remap(rel, null);
        }

        /** Items under {from} keep their ids at {to}; with to null their ids are dropped. */
        private void remap(String from, String to) {
            for (String rel : new ArrayList<>(relToId.keySet())) {
                if (rel.equals(from) || rel.startsWith(from + "/")) {
                    String id = relToId.remove(rel);
                    if (to == null) {
                        idToRel.remove(id);
                    } else {
                        String moved = to + rel.substring(from.length());
                        relToId.put(moved, id);
                        idToRel.put(id, moved);
                    }
                }
            }
        }

        long size(Path p) throws IOException {
            if (!Files.isDirectory(p)) {
                return Files.size(p);
            }
            long total = 0;
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(p)) {
                for (Path child : stream) {
                    total += size(child);
                }
            }
            return total;
        }

        long usedBytes() {
            try {
                return size(root);
            } catch (IOException e) {
                return 0;
            }
        }
    }

    static <T> List<T> concat(List<T> a, List<T> b) {
        List<T> list = new ArrayList<>(a);
        list.addAll(b);
        return list;
    }

    // ---------------------------------------------------------------------------------------------
    // multipart bodies (Box upload, Drive multipart upload)

    static final class Multipart {
        final List<Map<String, String>> headers = new ArrayList<>();
        final List<byte[]> bodies = new ArrayList<>();

        /** Parses a body; of several boundary parameters the one the body uses is taken. */
        static Multipart parse(String contentType, byte[] body) throws Reply {
            Multipart multipart = new Multipart();
            Matcher m = Pattern.compile("boundary=\"?([^\";,]+)\"?").matcher(String.valueOf(contentType));
            String boundary = null;
            String text = new String(body, StandardCharsets.ISO_8859_1);
            while (m.find()) {
                if (text.contains("--" + m.group(1))) {
                    boundary = m.group(1);
                }
            }
            if (boundary == null) {
                throw new Reply(400, "multipart body without its boundary");
            }
            String delimiter = "--" + boundary;
            int pos = text.indexOf(delimiter);
            while (pos >= 0) {
                int start = pos + delimiter.length();
                if (text.startsWith("--", start)) {
                    break;
                }
                start = text.indexOf("\r\n", start) + 2;
                int next = text.indexOf("\r\n" + delimiter, start);
                if (next < 0) {
                    break;
                }
                int headerEnd = text.indexOf("\r\n\r\n", start);
                Map<String, String> partHeaders = new HashMap<>();
                int bodyStart = start;
                if (headerEnd >= 0 && headerEnd <= next) {
                    for (String line : text.substring(start, headerEnd).split("\r\n")) {
                        int colon = line.indexOf(':');
                        if (colon > 0) {
                            partHeaders.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
                        }
                    }
                    bodyStart = headerEnd + 4;
                } else if (text.startsWith("\r\n", start)) {
                    bodyStart = start + 2;
                }
                multipart.headers.add(partHeaders);
                multipart.bodies.add(Arrays.copyOfRange(body, bodyStart, next));
                pos = next + 2;
            }
            return multipart;
        }

        private String disposition(int i, String parameter) {
            String value = headers.get(i).getOrDefault("content-disposition", "");
            Matcher m = Pattern.compile(parameter + "=\"([^\"]*)\"").matcher(value);
            return m.find() ? m.group(1) : null;
        }

        private boolean isJson(int i) {
            return headers.get(i).getOrDefault("content-type", "").startsWith("application/json");
        }

        byte[] file() {
            for (int i = 0; i < bodies.size(); i++) {
                if (disposition(i, "filename") != null || headers.get(i).getOrDefault("content-type", "").startsWith("application/octet-stream")) {
                    return bodies.get(i);
                }
            }
            return null;
        }

        String fileName() {
            for (int i = 0; i < bodies.size(); i++) {
                if (disposition(i, "filename") != null) {
                    return disposition(i, "filename");
                }
            }
            return null;
        }

        String text(String name) {
            for (int i = 0; i < bodies.size(); i++) {
                if (name.equals(disposition(i, "name"))) {
                    return new String(bodies.get(i), StandardCharsets.UTF_8);
                }
            }
            return null;
        }

        @SuppressWarnings("unchecked")
        Map<String, Object> json(String name) {
            String text = text(name);
            return text == null ? null : (Map<String, Object>) Json.parse(text);
        }

        @SuppressWarnings("unchecked")
        Map<String, Object> firstJson() {
            for (int i = 0; i < bodies.size(); i++) {
                if (isJson(i)) {
                    return (Map<String, Object>) Json.parse(new String(bodies.get(i), StandardCharsets.UTF_8));
                }
            }
            return null;
        }
    }

    // ---------------------------------------------------------------------------------------------
    // dates, replies, helpers

    static final String DROPBOX_DATE = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    static final String DRIVE_DATE = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    static final String ONEDRIVE_DATE = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    /** Box writes its dates in its own (Pacific) zone, e.g. 2012-12-12T10:53:43-08:00. */
    static final String BOX_DATE = "yyyy-MM-dd'T'HH:mm:ssXXX";

    static String format(String pattern, long millis) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone(pattern.equals(BOX_DATE) ? "America/Los_Angeles" : "UTC"));
        return format.format(new Date(millis));
    }

    static long parse(String pattern, String value) {
        try {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            return format.parse(value).getTime();
        } catch (Exception e) {
            return System.currentTimeMillis();
        }
    }

    void sendJson(HttpExchange exchange, int status, Object body) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", Json.write(body).getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        Headers headers = exchange.getResponseHeaders();
        if (contentType != null) {
            headers.set("Content-Type", contentType);
        }
        if (body == null || body.length == 0) {
            exchange.sendResponseHeaders(status, -1);
        } else {
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new LinkedHashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                query.putIfAbsent(key, value);
            }
        }
        return query;
    }

    String randomToken() {
        byte[] bytes = new byte[18];
        random.nextBytes(bytes);
        return java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    // ---------------------------------------------------------------------------------------------
    // JSON

    static final class Json {
        private final String text;
        private int pos;

        private Json(String text) {
            this.text = text;
        }

        static Object parse(String text) {
            Json json = new Json(text);
            Object value = json.value();
            json.skipSpace();
            if (json.pos != text.length()) {
                throw new IllegalArgumentException("Trailing characters in JSON at " + json.pos);
            }
            return value;
        }

        private void skipSpace() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
        }

        private Object value() {
            skipSpace();
            if (pos >= text.length()) {
                throw new IllegalArgumentException("Unexpected end of JSON");
            }
            char c = text.charAt(pos);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                pos++;
                skipSpace();
                if (text.charAt(pos) == '}') {
                    pos++;
                    return map;
                }
                while (true) {
                    skipSpace();
                    String key = string();
                    skipSpace();
                    expect(':');
                    map.put(key, value());
                    skipSpace();
                    if (text.charAt(pos) == ',') {
                        pos++;
                    } else {
                        expect('}');
                        return map;
                    }
                }
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                pos++;
                skipSpace();
                if (text.charAt(pos) == ']') {
                    pos++;
                    return list;
                }
                while (true) {
                    list.add(value());
                    skipSpace();
                    if (text.charAt(pos) == ',') {
                        pos++;
                    } else {
                        expect(']');
                        return list;
                    }
                }
            }
            if (c == '"') {
                return string();
            }
            if (text.startsWith("true", pos)) {
                pos += 4;
                return Boolean.TRUE;
            }
            if (text.startsWith("false", pos)) {
                pos += 5;
                return Boolean.FALSE;
            }
            if (text.startsWith("null", pos)) {
                pos += 4;
                return null;
            }
            int start = pos;
            while (pos < text.length() && "+-0123456789.eE".indexOf(text.charAt(pos)) >= 0) {
                pos++;
            }
            String number = text.substring(start, pos);
            if (number.isEmpty()) {
                throw new IllegalArgumentException("Unexpected character in JSON at " + start);
            }
            if (number.contains(".") || number.contains("e") || number.contains("E")) {
                return Double.parseDouble(number);
            }
            return Long.parseLong(number);
        }

        private void expect(char c) {
            if (pos >= text.length() || text.charAt(pos) != c) {
                throw new IllegalArgumentException("Expected '" + c + "' in JSON at " + pos);
            }
            pos++;
        }

        private String string() {
            expect('"');
            StringBuilder sb = new StringBuilder();
            while (true) {
                char c = text.charAt(pos++);
                if (c == '"') {
                    return sb.toString();
                }
                if (c == '\\') {
                    char e = text.charAt(pos++);
                    switch (e) {
                        case 'n': sb.append('\n'); break;
                        case 't': sb.append('\t'); break;
                        case 'r': sb.append('\r'); break;
                        case 'b': sb.append('\b'); break;
                        case 'f': sb.append('\f'); break;
                        case 'u': sb.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16)); pos += 4; break;
                        default: sb.append(e);
                    }
                } else {
                    sb.append(c);
                }
            }
        }

        static String write(Object value) {
            StringBuilder sb = new StringBuilder();
            write(sb, value);
            return sb.toString();
        }

        private static void write(StringBuilder sb, Object value) {
            if (value == null) {
                sb.append("null");
            } else if (value instanceof Map) {
                sb.append('{');
                boolean first = true;
                for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                    if (!first) {
                        sb.append(',');
                    }
                    first = false;
                    writeString(sb, String.valueOf(e.getKey()));
                    sb.append(':');
                    write(sb, e.getValue());
                }
                sb.append('}');
            } else if (value instanceof List) {
                sb.append('[');
                boolean first = true;
                for (Object item : (List<?>) value) {
                    if (!first) {
                        sb.append(',');
                    }
                    first = false;
                    write(sb, item);
                }
                sb.append(']');
            } else if (value instanceof String) {
                writeString(sb, (String) value);
            } else {
                sb.append(value);
            }
        }

        private static void writeString(StringBuilder sb, String s) {
            sb.append('"');
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c == '"' || c == '\\') {
                    sb.append('\\').append(c);
                } else if (c < 0x20) {
                    sb.append(String.format("\\u%04x", (int) c));
                } else {
                    sb.append(c);
                }
            }
            sb.append('"');
        }
    }
}
