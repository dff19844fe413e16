/*
 * STAND-IN (not part of the product): a small replacement for the program's account/key server
 * ("Zenrodor Server"), for local runs and tests only. It serves what the client code calls
 * (001 server/OAuthSession + server/ServerApi, 002 c/e/cache/AuthSession + ServerClient, and
 * 001's web login page in ui/presession/WebAppPane) over an in-memory store:
 *   POST oauth/token (grant_type password | client_credentials | refresh_token), POST oauth/revoke,
 *   user[/{id|me}], state, keyHolder/{id}, group[/{id}], groupMembership[/{id}], organization/{id},
 *   invitation, and the web app under /app: its page and POST app/salt (a user's salt and iterations).
 * The page does what the program expects of its web app: through the program's crypto bridge
 * (window.__secCrypto) it derives the login hash and the password key, sends only the hash, and
 * ends in the zenrodor-<clientId>: callback with the password key and the tokens; its sign-up form
 * builds the account's keys the same way and POSTs the user. This server sees no password.
 * The API answers under any path prefix (e.g. /v0/ or /app/api/v0/). It keeps the JSON the client
 * sends (keys arrive wrapped by the client; it holds no key of its own), assigns id, href and the
 * per-reply $id/$ref numbering, expands what expand= asks for, bumps an opaque state on every
 * write (X-Current-Server-State), answers 304 on a matching If-None-Match, 401 on a bad token,
 * and errors as {error, error_description, additional_information}. Every reply carries
 * "Server: Zenrodor Server". A new account is a FREE one with the DEVICES_MAX policy below.
 *
 * Start: java stubs/account-server/AccountServer.java --port 0 [--log]
 * (prints "AccountServer listening on http://127.0.0.1:<port>"; --log then prints each request it
 * receives, method, path, query and body, one a line); point the program at it with
 * -Dzenrodor.hosts=api.vendor.example=http://127.0.0.1:<port>,www.vendor.example=http://127.0.0.1:<port>
 */

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class AccountServer {

    static final String SERVER_NAME = "Zenrodor Server";
    /** Devices a FREE account may link; more end in too_many_devices (the client's upgrade path). */
    static final int FREE_DEVICES_MAX = 2;
    static final long TOKEN_LIFETIME_SECONDS = 3600;

    static final Set<String> RESOURCES = Set.of("user", "state", "keyHolder", "group", "groupMembership", "organization", "invitation");
    /** Fields only the server sets on a user. */
    static final Set<String> SERVER_USER_FIELDS = Set.of("id", "href", "$id", "$ref", "password", "accountType", "policies", "verified",
            "keyExpired", "passwordExpired", "groupMemberships", "organization");
    /** Fields of a user that another user may read (what sharing needs). */
    static final Set<String> PUBLIC_USER_FIELDS = Set.of("id", "href", "username", "firstname", "lastname", "publicKey");

    final SecureRandom random = new SecureRandom();
    final Map<String, String> clients = new HashMap<>();
    final Map<String, Map<String, Object>> users = new LinkedHashMap<>();
    final Map<String, Map<String, Object>> groups = new LinkedHashMap<>();
    final Map<String, Map<String, Object>> memberships = new LinkedHashMap<>();
    final Map<String, Map<String, Object>> organizations = new LinkedHashMap<>();
    final List<Map<String, Object>> invitations = new ArrayList<>();
    /** Per user: server-side salt and hash of the login hash the client sent, and the linked devices. */
    final Map<String, byte[][]> passwords = new HashMap<>();
    final Map<String, Set<String>> devices = new HashMap<>();
    final Map<String, Token> accessTokens = new HashMap<>();
    final Map<String, Token> refreshTokens = new HashMap<>();
    final String bootId = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
    String apiBase;
    long stateCounter = 1;
    String state = newState();
    HttpServer server;
    boolean log;

    /** A token; userId is null for a guest (client_credentials) token. */
    record Token(String userId, String clientId, long expiresAt) {
    }

    /** An error reply in the shape the clients map (c/e/keyserver/ErrorResponse). */
    static final class ApiError extends Exception {
        final int status;
        final String error;
        final Map<String, Object> additional;

        ApiError(int status, String error, String description, Map<String, Object> additional) {
            super(description);
            this.status = status;
            this.error = error;
            this.additional = additional;
        }

        ApiError(int status, String error, String description) {
            this(status, error, description, null);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = 0;
        AccountServer accountServer = new AccountServer();
        for (int i = 0; i < args.length; i++) {
            if ("--port".equals(args[i]) && i + 1 < args.length) {
                port = Integer.parseInt(args[++i]);
            } else if ("--client".equals(args[i]) && i + 1 < args.length) {
                String[] pair = args[++i].split(":", 2);
                accountServer.clients.put(pair[0], pair.length > 1 ? pair[1] : "");
            } else if ("--log".equals(args[i])) {
                accountServer.log = true;
            } else {
                System.err.println("usage: java AccountServer.java [--port N] [--client id:secret]... [--log]");
                System.exit(2);
            }
        }
        accountServer.start(port);
        System.out.println("AccountServer listening on http://127.0.0.1:" + accountServer.server.getAddress().getPort());
        System.out.flush();
    }

    AccountServer() {
        // the client id/secret of ApiEnvironment's debug and mapped environments
        clients.put("clientId", "clientSecret");
    }

    void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    // ---------------------------------------------------------------------------------------------
    // dispatch

    synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            if (log) {
                byte[] body = readAll(exchange.getRequestBody());
                exchange.setStreams(new ByteArrayInputStream(body), null);
                System.out.println(method + " " + exchange.getRequestURI() + " " + new String(body, StandardCharsets.UTF_8));
            }
            List<String> segments = new ArrayList<>();
            for (String s : exchange.getRequestURI().getRawPath().split("/")) {
                if (!s.isEmpty()) {
                    segments.add(URLDecoder.decode(s, StandardCharsets.UTF_8));
                }
            }
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            int oauth = segments.indexOf("oauth");
            if (oauth >= 0 && oauth + 1 < segments.size() && "POST".equals(method)) {
                handleOAuth(exchange, segments.get(oauth + 1), query);
                return;
            }
            int resource = -1;
            for (int i = 0; i < segments.size(); i++) {
                if (RESOURCES.contains(segments.get(i))) {
                    resource = i;
                    break;
                }
            }
            if (resource < 0 && !segments.isEmpty() && "app".equals(segments.get(0))) {
                handleApp(exchange, segments, query);
                return;
            }
            if (resource < 0) {
                throw new ApiError(404, "not_found", "No such resource");
            }
            // hrefs are written under the prefix this request used (e.g. /v0/ or /app/api/v0/)
            String host = exchange.getRequestHeaders().getFirst("Host");
            apiBase = "http://" + (host != null ? host : "127.0.0.1:" + server.getAddress().getPort()) + "/"
                    + (resource > 0 ? String.join("/", segments.subList(0, resource)) + "/" : "");
            String name = segments.get(resource);
            String id = resource + 1 < segments.size() ? segments.get(resource + 1) : null;
            Token token = authenticate(exchange);
            Object reply = handleResource(method, name, id, query, token, readBody(exchange));
            sendJson(exchange, 200, reply, "GET".equals(method));
        } catch (ApiError e) {
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("error", e.error);
            body.put("error_description", e.getMessage());
            if (e.additional != null) {
                body.put("additional_information", e.additional);
            }
            sendJson(exchange, e.status, body, false);
        } catch (RuntimeException e) {
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("error", "invalid_request");
            body.put("error_description", String.valueOf(e.getMessage()));
            sendJson(exchange, 400, body, false);
        } finally {
            exchange.close();
        }
    }

    Token authenticate(HttpExchange exchange) throws ApiError {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        Token token = header != null && header.startsWith("Bearer ") ? accessTokens.get(header.substring(7).trim()) : null;
        if (token == null || token.expiresAt < System.currentTimeMillis()) {
            throw new ApiError(401, "invalid_token", "The access token is invalid or has expired");
        }
        return token;
    }

    Object handleResource(String method, String name, String id, Map<String, String> query, Token token, Map<String, Object> body) throws ApiError {
        Expansion expand = Expansion.parse(query.get("expand"));
        String self = token.userId;
        if (self == null && !("user".equals(name) && "POST".equals(method))) {
            // a guest token only creates an account
            throw new ApiError(403, "unauthorized_client", "A guest token may only create an account");
        }
        switch (name + " " + method) {
            case "state GET":
                return Map.of("state", state);
            case "user POST": {
                // the new account's own view (the creator may hold a guest token)
                Map<String, Object> created = createUser(body);
                return render(created, expand, (String) created.get("id"));
            }
            case "user GET":
                return render(user(resolveMe(id, self)), expand, self);
            case "user PUT":
                updateUser(resolveMe(id, self), self, body);
                return Map.of();
            case "keyHolder GET":
                return render(keyHolder(id, self), expand, self);
            case "group GET":
                return render(group(id, self), expand, self);
            case "group POST":
                return render(createGroup(body, self), expand, self);
            case "group PUT":
                merge(group(id, self), body, Set.of("id", "href", "$id", "$ref", "groupMembers", "groupMemberships"));
                bumpState();
                return Map.of();
            case "group DELETE":
                group(id, self);
                groups.remove(id);
                memberships.values().removeIf(m -> id.equals(m.get("groupId")) || id.equals(m.get("keyHolderId")));
                bumpState();
                return Map.of();
            case "groupMembership GET":
                return render(membership(id, self), expand, self);
            case "groupMembership POST":
                return render(createMembership(body, self), expand, self);
            case "groupMembership PUT":
                merge(membership(id, self), body, Set.of("id", "href", "$id", "$ref", "group", "groupId", "keyHolder", "keyHolderId", "keyHolderUser", "keyHolderGroup"));
                bumpState();
                return Map.of();
            case "groupMembership DELETE":
                membership(id, self);
                memberships.remove(id);
                bumpState();
                return Map.of();
            case "organization GET":
                return render(organization(id, self), expand, self);
            case "invitation POST":
                return createInvitation(body, self);
            default:
                throw new ApiError(405, "invalid_request", "Method not allowed: " + method + " " + name);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // oauth

    void handleOAuth(HttpExchange exchange, String endpoint, Map<String, String> query) throws IOException, ApiError {
        // OAuth replies are not checked for the Server header by the clients; they carry it anyway
        String clientId = query.get("client_id");
        if (clientId == null || !clients.containsKey(clientId) || !clients.get(clientId).equals(query.get("client_secret"))) {
            throw new ApiError(401, "invalid_client", "Client authentication failed");
        }
        if ("revoke".equals(endpoint)) {
            String revoked = query.get("token");
            Token token = revoked == null ? null : refreshTokens.remove(revoked);
            if (token == null) {
                token = revoked == null ? null : accessTokens.remove(revoked);
            }
            if (token != null) {
                // a revoked refresh token ends the access tokens of the same grant
                Token grant = token;
                accessTokens.values().removeIf(t -> t == grant);
            }
            sendJson(exchange, 200, Map.of(), false);
            return;
        }
        if (!"token".equals(endpoint)) {
            throw new ApiError(404, "not_found", "Unknown oauth endpoint");
        }
        String grantType = String.valueOf(query.get("grant_type"));
        switch (grantType) {
            case "password": {
                String userId = checkPassword(query.get("username"), query.get("password"));
                linkDevice(userId, query.get("bc_hwid"));
                sendJson(exchange, 200, issueTokens(userId, clientId), false);
                return;
            }
            case "client_credentials":
                sendJson(exchange, 200, issueTokens(null, clientId), false);
                return;
            case "refresh_token": {
                Token old = query.get("refresh_token") == null ? null : refreshTokens.remove(query.get("refresh_token"));
                if (old == null || !old.clientId.equals(clientId)) {
                    throw new ApiError(400, "invalid_grant", "Invalid refresh token");
                }
                accessTokens.values().removeIf(t -> t == old);
                sendJson(exchange, 200, issueTokens(old.userId, clientId), false);
                return;
            }
            default:
                throw new ApiError(400, "unsupported_grant_type", "Unsupported grant type: " + grantType);
        }
    }

    Map<String, Object> issueTokens(String userId, String clientId) {
        Token token = new Token(userId, clientId, System.currentTimeMillis() + TOKEN_LIFETIME_SECONDS * 1000);
        String access = randomToken();
        String refresh = randomToken();
        accessTokens.put(access, token);
        refreshTokens.put(refresh, token);
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("access_token", access);
        reply.put("refresh_token", refresh);
        reply.put("token_type", "bearer");
        reply.put("expires_in", TOKEN_LIFETIME_SECONDS);
        return reply;
    }

    /** @return the id of the user whose stored login hash matches, else invalid_grant */
    String checkPassword(String username, String loginHash) throws ApiError {
        Map<String, Object> user = username == null ? null : findUserByName(username);
        if (user == null || loginHash == null || !passwordMatches((String) user.get("id"), loginHash)) {
            throw new ApiError(400, "invalid_grant", "The user credentials were incorrect.");
        }
        return (String) user.get("id");
    }

    void linkDevice(String userId, String hardwareId) throws ApiError {
        if (hardwareId == null || hardwareId.isEmpty()) {
            return;
        }
        Set<String> linked = devices.computeIfAbsent(userId, k -> new LinkedHashSet<>());
        if (!linked.contains(hardwareId) && linked.size() >= devicesMax(users.get(userId))) {
            Map<String, Object> info = new LinkedHashMap<>();
            info.put("user", publicView(users.get(userId)));
            info.put("discount", 0);
            throw new ApiError(403, "too_many_devices", "The account is linked to the maximum number of devices", info);
        }
        linked.add(hardwareId);
    }

    int devicesMax(Map<String, Object> user) {
        for (Object policy : (List<?>) user.get("policies")) {
            Map<?, ?> p = (Map<?, ?>) policy;
            if ("DEVICES_MAX".equals(p.get("key"))) {
                return Integer.parseInt(String.valueOf(p.get("value")));
            }
        }
        return Integer.MAX_VALUE;
    }

    // ---------------------------------------------------------------------------------------------
    // login web app (001 ui/presession/WebAppPane)

    void handleApp(HttpExchange exchange, List<String> segments, Map<String, String> query) throws IOException, ApiError {
        if (segments.size() >= 2 && "salt".equals(segments.get(1)) && "POST".equals(exchange.getRequestMethod())) {
            // what the page derives the login hash and the password key from (the server sees neither password nor key)
            Map<String, String> form = parseQuery(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
            String clientId = form.get("client_id");
            if (clientId == null || !clients.containsKey(clientId) || !clients.get(clientId).equals(form.get("client_secret"))) {
                throw new ApiError(401, "invalid_client", "Client authentication failed");
            }
            Map<String, Object> user = findUserByName(form.getOrDefault("email", ""));
            if (user == null) {
                throw new ApiError(400, "invalid_grant", "The user credentials were incorrect.");
            }
            Map<String, Object> reply = new LinkedHashMap<>();
            for (String key : List.of("username", "salt", "kdfIterations")) {
                reply.put(key, user.get(key));
            }
            sendJson(exchange, 200, reply, false);
            return;
        }
        if (!"GET".equals(exchange.getRequestMethod())) {
            throw new ApiError(405, "invalid_request", "Method not allowed");
        }
        send(exchange, 200, "text/html; charset=UTF-8", LOGIN_PAGE.getBytes(StandardCharsets.UTF_8), null);
    }

    /**
     * The web app: sign-in and sign-up forms whose crypto runs in the program (window.__secCrypto,
     * results through a named callback). Sign-in: salt and iterations from app/salt, login hash and
     * password key derived, the hash sent to oauth/token, then the zenrodor-<clientId>: callback.
     * Sign-up: salt, login hash and keys as 002's ZenrodorCore.createAccount builds them (001's
     * DefaultEncryptionService, BaseKey.wrap, KeyCipher), POSTed to user under a guest token.
     */
    static final String LOGIN_PAGE = """
            <!DOCTYPE html>
            <html><head><meta charset="utf-8"><title>Sign in</title></head><body>
            <p>Account server stand-in</p>
            <form id="f"><input id="email" type="email" placeholder="E-mail" autofocus><br>
            <input id="password" type="password" placeholder="Password"><br>
            <button id="signIn" type="submit">Sign in</button></form>
            <p id="err"></p>
            <form id="s"><p>No account yet? Sign up:</p><input id="newEmail" type="email" placeholder="E-mail"><br>
            <input id="newPassword" type="password" placeholder="Password"><br>
            <input id="newPassword2" type="password" placeholder="Password again"><br>
            <button id="signUp" type="submit">Sign up</button></form>
            <script>
            var q = new URLSearchParams(location.search), app = location.pathname.replace(/\\/?$/, '/'), api = app + 'api/v0/', calls = 0;
            function say(text) { document.getElementById('err').textContent = text; }
            function field(id) { return document.getElementById(id).value; }
            function b64(text) { return btoa(String.fromCharCode.apply(null, new TextEncoder().encode(text))); }
            function cat(a, b) { return btoa(atob(a) + atob(b)); }
            function part(a, from, to) { return btoa(atob(a).slice(from, to)); }
            // one call of the program's crypto bridge: base64 and decimal text in, the result through a named callback
            function bridge(call) {
              return new Promise(function (resolve, reject) {
                if (!window.__secCrypto) { reject(new Error('No crypto bridge: open this page in the program.')); return; }
                var name = '__secCryptoCallback' + (++calls);
                window[name] = function (error, result) { delete window[name]; if (error !== null) reject(new Error(error)); else resolve(result[0]); };
                call(window.__secCrypto, name);
              });
            }
            function pbkdf2(password, salt, iterations, length) {
              return bridge(function (c, cb) { c.derivePbkdf2Bytes(b64(password), salt, String(iterations), String(length), cb); });
            }
            function random(length) { return bridge(function (c, cb) { c.generateRandomBytes(String(length), cb); }); }
            // the login hash: PBKDF2-HmacSHA512(password, "ArthurScherbius" + e-mail, 5000), 48 bytes
            function loginHash(password, email) { return pbkdf2(password, b64('ArthurScherbius' + email), 5000, 48); }
            // data under a 64-byte key as the program wraps keys: IV, AES-CBC (first half), HMAC-SHA256 of both (second half)
            async function wrap(key, data) {
              var iv = await random(16);
              var ivAndCipherText = cat(iv, await bridge(function (c, cb) { c.encryptAes(data, part(key, 0, 32), iv, cb); }));
              return cat(ivAndCipherText, await bridge(function (c, cb) { c.createHmac(part(key, 32), ivAndCipherText, 'sha-256', cb); }));
            }
            function request(url, body, headers) {
              return new Promise(function (resolve, reject) {
                var x = new XMLHttpRequest(), h = headers || { 'Content-Type': 'application/x-www-form-urlencoded' };
                x.open('POST', url);
                Object.keys(h).forEach(function (k) { x.setRequestHeader(k, h[k]); });
                x.onload = function () {
                  var r = {};
                  try { r = JSON.parse(x.responseText); } catch (e) { r.error_description = 'HTTP ' + x.status; }
                  if (x.status === 200) resolve(r); else reject(new Error(r.error_description));
                };
                x.onerror = function () { reject(new Error('The server cannot be reached')); };
                x.send(body);
              });
            }
            // the program's client credentials and device, as it put them in this page's address, and the given values
            function form(values) {
              var b = new URLSearchParams();
              ['client_id', 'client_secret', 'bc_hwid', 'bc_device'].forEach(function (k) { if (q.get(k) !== null) b.set(k, q.get(k)); });
              Object.keys(values).forEach(function (k) { b.set(k, values[k]); });
              return b.toString();
            }
            async function signIn() {
              var password = field('password'), user = await request(app + 'salt', form({ email: field('email') }));
              var hash = await loginHash(password, user.username), passwordKey = await pbkdf2(password, user.salt, user.kdfIterations, 64);
              var tokens = await request(api + 'oauth/token?' + form({ grant_type: 'password', username: user.username, password: hash }));
              var payload = b64(JSON.stringify({ passwordKey: passwordKey, tokens: tokens }));
              // through a link: the program's web view follows a clicked link to the callback scheme
              var a = document.createElement('a'); a.textContent = 'Continue';
              a.href = 'zenrodor-' + q.get('client_id') + ':login#' + payload.replace(/\\+/g, '-').replace(/\\//g, '_').replace(/=+$/, '');
              document.body.appendChild(a); a.click();
            }
            async function signUp() {
              var email = field('newEmail').trim(), password = field('newPassword');
              if (password === '' || password !== field('newPassword2')) { throw new Error('Type the same password twice.'); }
              var salt = await random(24), passwordKey = await pbkdf2(password, salt, 10000, 64);
              var pair = JSON.parse(await bridge(function (c, cb) { c.generateRandomRsaKeyPair('2048', cb); }));
              var accountKey = await random(64), wrappingKey = await random(64);
              // no name asked for: empty, not missing
              var user = { username: email, password: await loginHash(password, email), firstname: '', lastname: '', kdfIterations: 10000, salt: salt, newsletter: false,
                publicKey: '-----BEGIN PUBLIC KEY-----\\n' + pair.publicKey.match(/.{1,64}/g).join('\\n') + '\\n-----END PUBLIC KEY-----\\n',
                privateKey: await wrap(passwordKey, pair.privateKey),
                aesKey: await bridge(function (c, cb) { c.encryptRsa(accountKey, pair.publicKey, cb); }),
                wrappingKey: await wrap(passwordKey, wrappingKey),
                keys: { masterKey: await wrap(wrappingKey, accountKey), groupMembershipKey: await wrap(wrappingKey, await random(64)) } };
              var guest = await request(api + 'oauth/token?' + form({ grant_type: 'client_credentials' }));
              await request(api + 'user', JSON.stringify(user), { 'Content-Type': 'application/json', Authorization: 'Bearer ' + guest.access_token });
              document.getElementById('email').value = email;
              say('Account created: sign in with its e-mail and password.');
            }
            function run(job) { return function (ev) { ev.preventDefault(); say('Please wait...'); job().catch(function (e) { say(e.message); }); }; }
            document.getElementById('f').onsubmit = run(signIn);
            document.getElementById('s').onsubmit = run(signUp);
            </script></body></html>
            """;

    // ---------------------------------------------------------------------------------------------
    // store

    Map<String, Object> createUser(Map<String, Object> body) throws ApiError {
        String username = body.get("username") instanceof String ? ((String) body.get("username")).trim() : "";
        Object password = body.get("password");
        if (username.isEmpty() || !(password instanceof String) || ((String) password).isEmpty()) {
            throw new ApiError(400, "invalid_request", "username and password are required");
        }
        if (findUserByName(username) != null) {
            throw usernameTaken();
        }
        String id = newId();
        Map<String, Object> user = new LinkedHashMap<>();
        user.put("id", id);
        user.put("href", "user/" + id);
        merge(user, body, SERVER_USER_FIELDS);
        user.put("username", username);
        // a new account is a free one: no paid plan, no licence, no extra devices
        user.put("accountType", "FREE");
        user.put("policies", new ArrayList<>(List.of(policy("DEVICES_MAX", String.valueOf(FREE_DEVICES_MAX)))));
        user.put("verified", true);
        user.put("keyExpired", false);
        user.put("passwordExpired", false);
        if (body.get("organization") != null) {
            String orgId = refId(body.get("organization"));
            if (!organizations.containsKey(orgId)) {
                throw new ApiError(404, "not_found", "No such organization");
            }
            user.put("organizationId", orgId);
        }
        users.put(id, user);
        setPassword(id, (String) password);
        bumpState();
        return user;
    }

    void updateUser(String id, String self, Map<String, Object> body) throws ApiError {
        Map<String, Object> user = user(id);
        if (!id.equals(self)) {
            throw new ApiError(403, "access_denied", "Only the account itself can be changed");
        }
        if (body.get("username") instanceof String) {
            String username = ((String) body.get("username")).trim();
            Map<String, Object> other = findUserByName(username);
            if (other != null && other != user) {
                throw usernameTaken();
            }
            if (!(body.get("password") instanceof String)) {
                // the login hash depends on the e-mail, so a new e-mail comes with a new hash
                throw new ApiError(400, "invalid_request", "A new username needs the new password hash");
            }
            user.put("username", username);
        }
        if (body.get("password") instanceof String) {
            setPassword(id, (String) body.get("password"));
        }
        merge(user, body, SERVER_USER_FIELDS);
        bumpState();
    }

    ApiError usernameTaken() {
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("key", "username_unique");
        return new ApiError(400, "username_unique", "An account with this e-mail address already exists", info);
    }

    Map<String, Object> createGroup(Map<String, Object> body, String self) throws ApiError {
        String id = newId();
        Map<String, Object> group = new LinkedHashMap<>();
        group.put("id", id);
        group.put("href", "group/" + id);
        merge(group, body, Set.of("id", "href", "$id", "$ref", "groupMembers", "groupMemberships"));
        List<Map<String, Object>> created = new ArrayList<>();
        if (body.get("groupMembers") instanceof List) {
            for (Object member : (List<?>) body.get("groupMembers")) {
                @SuppressWarnings("unchecked")
                Map<String, Object> m = (Map<String, Object>) member;
                String keyHolderId = refId(m.get("keyHolder"));
                if (!users.containsKey(keyHolderId) && !groups.containsKey(keyHolderId)) {
                    throw new ApiError(404, "not_found", "No such key holder: " + keyHolderId);
                }
                created.add(newMembership(id, keyHolderId, m));
            }
        }
        groups.put(id, group);
        for (Map<String, Object> m : created) {
            memberships.put((String) m.get("id"), m);
        }
        bumpState();
        return group;
    }

    Map<String, Object> createMembership(Map<String, Object> body, String self) throws ApiError {
        String groupId = body.get("groupId") != null ? refId(body.get("groupId")) : refId(body.get("group"));
        String keyHolderId = body.get("keyHolderId") != null ? refId(body.get("keyHolderId"))
                : body.get("keyHolderUser") != null ? refId(body.get("keyHolderUser")) : refId(body.get("keyHolderGroup"));
        group(groupId, self);
        if (keyHolderId == null || (!users.containsKey(keyHolderId) && !groups.containsKey(keyHolderId))) {
            throw new ApiError(404, "not_found", "No such key holder: " + keyHolderId);
        }
        Map<String, Object> membership = newMembership(groupId, keyHolderId, body);
        memberships.put((String) membership.get("id"), membership);
        bumpState();
        return membership;
    }

    Map<String, Object> newMembership(String groupId, String keyHolderId, Map<String, Object> body) {
        String id = newId();
        Map<String, Object> membership = new LinkedHashMap<>();
        membership.put("id", id);
        membership.put("href", "groupMembership/" + id);
        merge(membership, body, Set.of("id", "href", "$id", "$ref", "group", "groupId", "keyHolder", "keyHolderId", "keyHolderUser", "keyHolderGroup"));
        membership.put("groupId", groupId);
        membership.put("keyHolderId", keyHolderId);
        return membership;
    }

    Map<String, Object> createInvitation(Map<String, Object> body, String self) throws ApiError {
        Object email = body.get("email");
        if (!(email instanceof String) || !((String) email).contains("@")) {
            throw new ApiError(400, "invalid_request", "A valid e-mail address is required");
        }
        Map<String, Object> invitation = new LinkedHashMap<>();
        String id = newId();
        invitation.put("id", id);
        invitation.put("href", "invitation/" + id);
        invitation.put("email", email);
        invitation.put("invitedBy", self);
        invitations.add(invitation);
        bumpState();
        Map<String, Object> reply = new LinkedHashMap<>(invitation);
        reply.put("href", absolute((String) invitation.get("href")));
        return reply;
    }

    String resolveMe(String id, String self) throws ApiError {
        if (id == null) {
            throw new ApiError(404, "not_found", "No user id given");
        }
        return "me".equals(id) ? self : id;
    }

    Map<String, Object> user(String id) throws ApiError {
        Map<String, Object> user = id == null ? null : users.get(id);
        if (user == null) {
            throw new ApiError(404, "not_found", "No such user");
        }
        return user;
    }

    Map<String, Object> group(String id, String self) throws ApiError {
        Map<String, Object> group = id == null ? null : groups.get(id);
        if (group == null || !canAccessGroup(self, id, new LinkedHashSet<>())) {
            throw new ApiError(404, "not_found", "No such group");
        }
        return group;
    }

    Map<String, Object> membership(String id, String self) throws ApiError {
        Map<String, Object> membership = id == null ? null : memberships.get(id);
        if (membership == null || !canAccessGroup(self, (String) membership.get("groupId"), new LinkedHashSet<>())) {
            throw new ApiError(404, "not_found", "No such group membership");
        }
        return membership;
    }

    Map<String, Object> organization(String id, String self) throws ApiError {
        Map<String, Object> organization = id == null ? null : organizations.get(id);
        if (organization == null || !id.equals(users.get(self).get("organizationId"))) {
            throw new ApiError(404, "not_found", "No such organization");
        }
        return organization;
    }

    Map<String, Object> keyHolder(String id, String self) throws ApiError {
        if (users.containsKey(id)) {
            return users.get(id);
        }
        if (groups.containsKey(id)) {
            return group(id, self);
        }
        return organization(id, self);
    }

    /** A user reaches a group through a membership of their own or of a group they reach. */
    boolean canAccessGroup(String self, String groupId, Set<String> seen) {
        if (!seen.add(groupId)) {
            return false;
        }
        for (Map<String, Object> m : memberships.values()) {
            if (groupId.equals(m.get("groupId"))) {
                String holder = (String) m.get("keyHolderId");
                if (holder.equals(self) || (groups.containsKey(holder) && canAccessGroup(self, holder, seen))) {
                    return true;
                }
            }
        }
        return false;
    }

    Map<String, Object> findUserByName(String username) {
        for (Map<String, Object> user : users.values()) {
            if (username.trim().equalsIgnoreCase((String) user.get("username"))) {
                return user;
            }
        }
        return null;
    }

    /** Keeps a salted SHA-256 of the login hash the client sent, never the hash itself. */
    void setPassword(String userId, String loginHash) {
        byte[] salt = new byte[16];
        random.nextBytes(salt);
        passwords.put(userId, new byte[][] { salt, sha256(salt, loginHash) });
    }

    boolean passwordMatches(String userId, String loginHash) {
        byte[][] stored = passwords.get(userId);
        return stored != null && MessageDigest.isEqual(stored[1], sha256(stored[0], loginHash));
    }

    void bumpState() {
        stateCounter++;
        state = newState();
    }

    String newState() {
        return bootId + "-" + Long.toHexString(stateCounter);
    }

    static void merge(Map<String, Object> target, Map<String, Object> body, Set<String> skip) {
        for (Map.Entry<String, Object> e : body.entrySet()) {
            if (!skip.contains(e.getKey()) && e.getValue() != null) {
                target.put(e.getKey(), e.getValue());
            }
        }
    }

    static Map<String, Object> policy(String key, String value) {
        Map<String, Object> policy = new LinkedHashMap<>();
        policy.put("key", key);
        policy.put("value", value);
        return policy;
    }

    /** An id sent either as a string or as an object with an id. */
    static String refId(Object value) {
        if (value instanceof Map) {
            Object id = ((Map<?, ?>) value).get("id");
            return id == null ? null : String.valueOf(id);
        }
        return value == null ? null : String.valueOf(value);
    }

    // ---------------------------------------------------------------------------------------------
    // rendering: expansion and the $id/$ref numbering of one reply

    /** The tree of relations an expand= parameter asks for, e.g. "groupMemberships.group". */
    static final class Expansion {
        final Map<String, Expansion> children = new HashMap<>();

        static Expansion parse(String expand) {
            Expansion root = new Expansion();
            if (expand != null) {
                for (String path : expand.split(",")) {
                    Expansion node = root;
                    for (String part : path.trim().split("\\.")) {
                        if (!part.isEmpty()) {
                            node = node.children.computeIfAbsent(part, k -> new Expansion());
                        }
                    }
                }
            }
            return root;
        }

        boolean has(String relation) {
            return children.containsKey(relation);
        }

        Expansion get(String relation) {
            return children.getOrDefault(relation, new Expansion());
        }
    }

    /** One reply: entities written in full get a $id, later occurrences a {"$ref":n}. */
    final class Renderer {
        final String self;
        final Map<Map<String, Object>, Integer> written = new java.util.IdentityHashMap<>();
        int next = 1;

        Renderer(String self) {
            this.self = self;
        }

        Object full(Map<String, Object> entity, Expansion expand) {
            Integer ref = written.get(entity);
            if (ref != null) {
                return Map.of("$ref", ref);
            }
            Map<String, Object> out = new LinkedHashMap<>();
            written.put(entity, next);
            out.put("$id", next++);
            String href = (String) entity.get("href");
            boolean isUser = href.startsWith("user/");
            boolean isOther = isUser && !entity.get("id").equals(self);
            for (Map.Entry<String, Object> e : entity.entrySet()) {
                String key = e.getKey();
                if (key.equals("organizationId") || key.equals("groupId") || key.equals("keyHolderId") || (isOther && !PUBLIC_USER_FIELDS.contains(key))) {
                    continue;
                }
                out.put(key, key.equals("href") ? absolute(href) : e.getValue());
            }
            if (isUser && !isOther) {
                if (entity.get("organizationId") != null) {
                    out.put("organization", relation(organizations.get(entity.get("organizationId")), expand, "organization"));
                }
                out.put("groupMemberships", list(membershipsOf(entity), expand, "groupMemberships"));
            } else if (href.startsWith("group/")) {
                List<Map<String, Object>> members = new ArrayList<>();
                for (Map<String, Object> m : memberships.values()) {
                    if (entity.get("id").equals(m.get("groupId"))) {
                        members.add(m);
                    }
                }
                out.put("groupMembers", list(members, expand, "groupMembers"));
                out.put("groupMemberships", list(membershipsOf(entity), expand, "groupMemberships"));
            } else if (href.startsWith("groupMembership/")) {
                out.put("group", relation(groups.get(entity.get("groupId")), expand, "group"));
                String holder = (String) entity.get("keyHolderId");
                out.put("keyHolder", relation(users.containsKey(holder) ? users.get(holder) : groups.get(holder), expand, "keyHolder"));
            } else if (href.startsWith("organization/")) {
                List<Map<String, Object>> orgUsers = new ArrayList<>();
                for (Map<String, Object> u : users.values()) {
                    if (entity.get("id").equals(u.get("organizationId"))) {
                        orgUsers.add(u);
                    }
                }
                out.put("users", list(orgUsers, expand, "users"));
            }
            return out;
        }

        List<Map<String, Object>> membershipsOf(Map<String, Object> keyHolder) {
            List<Map<String, Object>> result = new ArrayList<>();
            for (Map<String, Object> m : memberships.values()) {
                if (keyHolder.get("id").equals(m.get("keyHolderId"))) {
                    result.add(m);
                }
            }
            return result;
        }

        Object relation(Map<String, Object> entity, Expansion expand, String name) {
            if (entity == null) {
                return null;
            }
            if (expand.has(name)) {
                return full(entity, expand.get(name));
            }
            Integer ref = written.get(entity);
            if (ref != null) {
                return Map.of("$ref", ref);
            }
            Map<String, Object> link = new LinkedHashMap<>();
            link.put("id", entity.get("id"));
            link.put("href", absolute((String) entity.get("href")));
            return link;
        }

        List<Object> list(List<Map<String, Object>> entities, Expansion expand, String name) {
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> entity : entities) {
                out.add(relation(entity, expand, name));
            }
            return out;
        }
    }

    Object render(Map<String, Object> entity, Expansion expand, String self) {
        return new Renderer(self).full(entity, expand);
    }

    Map<String, Object> publicView(Map<String, Object> user) {
        Map<String, Object> view = new LinkedHashMap<>();
        for (String key : List.of("id", "username", "accountType", "policies")) {
            view.put(key, user.get(key));
        }
        return view;
    }

    String absolute(String href) {
        return apiBase + href;
    }

    // ---------------------------------------------------------------------------------------------
    // HTTP helpers

    void sendJson(HttpExchange exchange, int status, Object body, boolean cacheable) throws IOException {
        byte[] bytes = Json.write(body).getBytes(StandardCharsets.UTF_8);
        String etag = null;
        if (cacheable && status == 200) {
            // the state is part of the tag, so a 304 also keeps the cached X-Current-Server-State right
            etag = "\"" + hex(sha256(state.getBytes(StandardCharsets.UTF_8), new String(bytes, StandardCharsets.UTF_8))).substring(0, 32) + "\"";
            String ifNoneMatch = exchange.getRequestHeaders().getFirst("If-None-Match");
            if (ifNoneMatch != null && List.of(ifNoneMatch.split("\\s*,\\s*")).contains(etag)) {
                send(exchange, 304, null, null, etag);
                return;
            }
        }
        send(exchange, status, "application/json; charset=utf-8", bytes, etag);
    }

    void send(HttpExchange exchange, int status, String contentType, byte[] body, String etag) throws IOException {
        Headers headers = exchange.getResponseHeaders();
        headers.set("Server", SERVER_NAME);
        headers.set("X-Current-Server-State", state);
        if (etag != null) {
            headers.set("ETag", etag);
        }
        if (contentType != null) {
            headers.set("Content-Type", contentType);
        }
        if (body == null) {
            exchange.sendResponseHeaders(status, -1);
        } else {
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> readBody(HttpExchange exchange) throws IOException, ApiError {
        byte[] bytes = readAll(exchange.getRequestBody());
        if (bytes.length == 0) {
            return new LinkedHashMap<>();
        }
        Object parsed = Json.parse(new String(bytes, StandardCharsets.UTF_8));
        if (!(parsed instanceof Map)) {
            throw new ApiError(400, "invalid_request", "A JSON object is expected");
        }
        return (Map<String, Object>) parsed;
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

    String newId() {
        return UUID.randomUUID().toString();
    }

    String randomToken() {
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    static byte[] sha256(byte[] salt, String value) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(salt);
            return digest.digest(value.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------------------------------------
    // JSON (compact writer, so error bodies read "key":"username_unique" as the clients search)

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
            long value = Long.parseLong(number);
            return value == (int) value ? (Object) (int) value : (Object) value;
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
