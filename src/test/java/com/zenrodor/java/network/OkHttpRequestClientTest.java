package com.zenrodor.java.network;

import com.sun.net.httpserver.HttpServer;
import com.zenrodor.java.network.cache.CacheEntry;
import com.zenrodor.java.network.content.ByteContent;
import com.zenrodor.java.network.content.ResponseBody;
import com.zenrodor.java.network.content.MultipartContent;
import com.zenrodor.java.network.exception.CertificateException2;
import com.zenrodor.java.network.http.HttpConstants;
import com.zenrodor.java.network.http.HttpStatus;
import com.zenrodor.java.network.http.NetworkUtil;
import com.zenrodor.java.network.proxy.ProxySettings;
import com.zenrodor.java.network.request.HttpMethod;
import com.zenrodor.java.network.request.HttpRequest;
import com.zenrodor.java.network.request.HttpResponse;
import com.zenrodor.java.network.request.HttpUrl2;
import com.zenrodor.java.server.ServerCache;
import com.zenrodor.java.task.CancelToken;

import com.j256.ormlite.jdbc.JdbcConnectionSource;
import com.j256.ormlite.support.ConnectionSource;
import com.zenrodor.java.core.AppInfo;
import com.zenrodor.java.core.Codec;
import com.zenrodor.java.core.DatabaseManager;
import com.zenrodor.java.core.DatabaseProvider;
import com.zenrodor.java.core.TestPlatform;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Part 001's OkHttp stack against local servers. */
class OkHttpRequestClientTest {
    private HttpServer server;
    private LocalServers.Tls tls;

    /** the proxy settings are kept in the settings database: a temporary one, values stored as given */
    @BeforeAll
    static void database() throws Exception {
        AppInfo.provider = TestPlatform.release();
        if (DatabaseManager.manager != null) return;
        File file = File.createTempFile("network-test", ".db");
        file.deleteOnExit();
        ConnectionSource source = new JdbcConnectionSource("jdbc:sqlite:" + file.getPath());
        Codec plain = new Codec() {
            public String encode(String data) { return data; }
            public String decode(String data) { return data; }
        };
        DatabaseManager.manager = new DatabaseProvider() {
            public ConnectionSource getConnectionSource() { return source; }
            public Codec getCodec() { return plain; }
        };
    }

    @AfterEach
    void stop() {
        System.clearProperty(HostMapping.PROPERTY);
        CertificatePinning.getInstance().getConfiguration().removeProxySettings();
        if (server != null) server.stop(0);
        if (tls != null) tls.server.stop(0);
    }

    private static HttpResponse get(HttpClient client, String url) throws Exception {
        return client.execute(new HttpRequest(HttpMethod.GET, HttpUrl2.parse(url)), new CancelToken());
    }

    @Test
    void statusAndBodyOfTheResponse() throws Exception {
        LocalServers.Recorder recorder = new LocalServers.Recorder();
        server = LocalServers.http(LocalServers.replies(recorder, "{\"error\":\"missing\"}", 404));

        HttpResponse response = get(CertificatePinning.getInstance().createDefaultClient(), LocalServers.base(server) + "/files/a");

        assertEquals(HttpStatus.NotFound, response.getStatusCode());
        assertEquals("{\"error\":\"missing\"}", ((ResponseBody) response.getBody()).getContentString());
        // the server writes "Content-type": names are found in any case
        assertEquals("text/plain; charset=UTF-8", response.getHeaders().get("Content-Type"));
        assertEquals(List.of("GET /files/a"), recorder.requests);
    }

    @Test
    void downloadProgressEndsAtTheFileSize() throws Exception {
        server = LocalServers.http(LocalServers.replies(new LocalServers.Recorder(), "x".repeat(10_000), 200));
        com.zenrodor.java.file.LocalFile.fileFactory = new com.zenrodor.java.ui.util.local.LocalPathFactory();
        File target = File.createTempFile("download", ".bin");
        target.deleteOnExit();
        List<Long> progress = new java.util.concurrent.CopyOnWriteArrayList<>();

        CertificatePinning.getInstance().createDefaultClient().execute(new com.zenrodor.java.network.request.DownloadRequest(
                HttpUrl2.parse(LocalServers.base(server) + "/file"), target.getPath(), progress::add), new CancelToken());

        assertEquals(10_000L, target.length());
        assertEquals(10_000L, progress.get(progress.size() - 1));
    }

    @Test
    void credentialsOfOneRequestAreNotSentWithTheNextOne() throws Exception {
        List<String> seen = new java.util.concurrent.CopyOnWriteArrayList<>();
        com.sun.net.httpserver.HttpHandler basic = exchange -> {
            String credentials = exchange.getRequestHeaders().getFirst("Authorization");
            seen.add(exchange.getLocalAddress().getPort() + " " + credentials);
            if (credentials == null) {
                exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"files\"");
            }
            LocalServers.send(exchange, credentials == null ? 401 : 200, "");
        };
        server = LocalServers.http(basic);
        HttpServer other = LocalServers.http(basic);
        try {
            HttpClient client = CertificatePinning.getInstance().createDefaultClient();
            HttpRequest signedIn = new HttpRequest(HttpMethod.GET, HttpUrl2.parse(LocalServers.base(server) + "/"));
            signedIn.setAuthConfig(new com.zenrodor.java.network.request.AuthConfig("user", "pw", com.zenrodor.java.network.request.AuthType.BASIC));
            assertEquals(HttpStatus.OK, client.execute(signedIn, new CancelToken()).getStatusCode());

            assertEquals(HttpStatus.Unauthorized, get(client, LocalServers.base(other) + "/").getStatusCode());
            assertEquals(List.of(other.getAddress().getPort() + " null"),
                    seen.stream().filter(line -> line.startsWith(other.getAddress().getPort() + " ")).toList());
        } finally {
            other.stop(0);
        }
    }

    @Test
    void retriesOnTooManyRequestsAndServerErrors() throws Exception {
        LocalServers.Recorder recorder = new LocalServers.Recorder();
        server = LocalServers.http(LocalServers.replies(recorder, "ok", 429, 503, 200));

        HttpResponse response = get(CertificatePinning.getInstance().createDefaultClient(), LocalServers.base(server) + "/");

        assertEquals(HttpStatus.OK, response.getStatusCode());
        assertEquals(3, recorder.requests.size());
    }

    @Test
    void mappedHostGoesToTheLocalBaseUrl() throws Exception {
        LocalServers.Recorder recorder = new LocalServers.Recorder();
        server = LocalServers.http(LocalServers.replies(recorder, "mapped", 200));
        System.setProperty(HostMapping.PROPERTY, "other.invalid=http://127.0.0.1:1/x,api.provider.invalid=" + LocalServers.base(server) + "/provider/");

        HttpUrl2 created = HttpUrl2.create("https", "api.provider.invalid").addPathSegment("2").addPathSegment("files");
        HttpUrl2 parsed = HttpUrl2.parse("https://api.provider.invalid/oauth2/token?grant=code");
        HttpClient client = CertificatePinning.getInstance().createDefaultClient();
        assertEquals(HttpStatus.OK, client.execute(new HttpRequest(HttpMethod.GET, created), new CancelToken()).getStatusCode());
        assertEquals(HttpStatus.OK, client.execute(new HttpRequest(HttpMethod.GET, parsed), new CancelToken()).getStatusCode());

        assertEquals(List.of("GET /provider/2/files", "GET /provider/oauth2/token?grant=code"), recorder.requests);
        // a host that is not mapped keeps its URL
        assertEquals("https://api.unmapped.invalid/a", HttpUrl2.parse("https://api.unmapped.invalid/a").toString());
    }

    @Test
    void requestsGoThroughTheConfiguredProxy() throws Exception {
        LocalServers.Recorder recorder = new LocalServers.Recorder();
        server = LocalServers.http(LocalServers.replies(recorder, "via proxy", 200));
        CertificatePinning.getInstance().getConfiguration().setProxySettings(
                new ProxySettings().setProxyHost("127.0.0.1").setProxyPort(server.getAddress().getPort()));

        HttpResponse response = get(CertificatePinning.getInstance().createDefaultClient(), "http://target.invalid/data");

        assertEquals(HttpStatus.OK, response.getStatusCode());
        assertEquals(List.of("GET http://target.invalid/data"), recorder.requests);
    }

    @Test
    void proxyFromTheAutoConfigFile() throws Exception {
        LocalServers.Recorder recorder = new LocalServers.Recorder();
        server = LocalServers.http(LocalServers.replies(recorder, "via pac", 200));
        File pac = File.createTempFile("proxy", ".pac");
        pac.deleteOnExit();
        Files.write(pac.toPath(), ("function FindProxyForURL(url, host) {\n  return \"PROXY 127.0.0.1:"
                + server.getAddress().getPort() + "; DIRECT\";\n}\n").getBytes(StandardCharsets.UTF_8));
        CertificatePinning.getInstance().getConfiguration().setProxySettings(new ProxySettings().setPacUrl(pac.toURI().toURL()));

        assertEquals(HttpStatus.OK, get(CertificatePinning.getInstance().createDefaultClient(), "http://target.invalid/pac").getStatusCode());
        assertEquals(List.of("GET http://target.invalid/pac"), recorder.requests);
    }

    @Test
    void proxyCredentialsAndNoneApplyToTheNextRequestOfTheSameClient() throws Exception {
        LocalServers.Recorder recorder = new LocalServers.Recorder();
        server = LocalServers.http(LocalServers.proxyWithCredentials(recorder));
        HttpClient client = CertificatePinning.getInstance().createDefaultClient();
        CertificatePinning.getInstance().getConfiguration().setProxySettings(new ProxySettings().setProxyHost("127.0.0.1")
                .setProxyPort(server.getAddress().getPort()).setUsername("user").setPassword("secret"));
        assertEquals(HttpStatus.OK, get(client, "http://target.invalid/a").getStatusCode());

        // the pre-session pane's "no proxy": an empty setting
        CertificatePinning.getInstance().getConfiguration().setProxySettings(new ProxySettings());
        assertEquals(HttpStatus.OK, get(client, LocalServers.base(server) + "/b").getStatusCode());

        assertEquals(List.of(okhttp3.Credentials.basic("user", "secret") + " GET http://target.invalid/a", "null GET /b"), recorder.requests);
    }

    @Test
    void multipartBodyIsSplitAtTheBoundaryItsContentTypeNames() throws Exception {
        AtomicReference<String> received = new AtomicReference<>();
        server = LocalServers.http(exchange -> {
            received.set(exchange.getRequestHeaders().getFirst("Content-Type") + "\n"
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            LocalServers.send(exchange, 201, "{}");
        });
        MultipartContent content = new MultipartContent(HttpConstants.CONTENT_TYPE_MULTIPART_MIXED);
        content.addPart("parent_id", new ResponseBody("text/plain; charset=UTF-8", "0"));
        HttpRequest request = new HttpRequest(HttpMethod.POST, HttpUrl2.parse(LocalServers.base(server) + "/upload"));
        request.setContent(content);

        assertEquals(HttpStatus.Created, CertificatePinning.getInstance().createDefaultClient().execute(request, new CancelToken()).getStatusCode());
        Matcher boundary = Pattern.compile("boundary=\"?([^\";\\s]+)").matcher(received.get());
        assertTrue(boundary.find());
        assertTrue(received.get().contains("\n--" + boundary.group(1) + "\r\n"), received.get());
        assertFalse(boundary.find(), "one boundary parameter: " + received.get());
    }

    @Test
    void bytePartOfAMultipartBodyIsKept() {
        MultipartContent content = new MultipartContent();
        ByteContent part = new ByteContent("application/octet-stream", new byte[]{1});
        content.addPart("data", part);
        assertSame(part, content.getTextParts().get("data"));
    }

    @Test
    void urlThatUriRefusesIsMappedToo() {
        System.setProperty(HostMapping.PROPERTY, "login.provider.invalid=http://127.0.0.1:8090/login");

        assertEquals("http://127.0.0.1:8090/login/authorize?scope=wl.offline_access wl.signin&prompt=consent",
                HostMapping.map("https://login.provider.invalid/authorize?scope=wl.offline_access wl.signin&prompt=consent"));
    }

    @Test
    void notModifiedIsAnsweredFromTheETagCache() throws Exception {
        LocalServers.Recorder recorder = new LocalServers.Recorder();
        server = LocalServers.http(exchange -> {
            recorder.requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            exchange.getResponseHeaders().add("ETag", "\"v1\"");
            LocalServers.send(exchange, recorder.requests.size() == 1 ? 200 : 304, recorder.requests.size() == 1 ? "[1,2]" : "");
        });
        AtomicReference<Map<String, CacheEntry>> saved = new AtomicReference<>();
        ServerCache cache = new ServerCache(saved::set, new ConcurrentHashMap<>());
        HttpClient client = CertificatePinning.getInstance().createClient(new String[0], new String[0], cache);

        HttpResponse first = get(client, LocalServers.base(server) + "/list");
        HttpResponse second = get(client, LocalServers.base(server) + "/list");

        assertEquals(HttpStatus.OK, first.getStatusCode());
        assertEquals(HttpStatus.NotModified, second.getStatusCode());
        assertEquals("[1,2]", ((ResponseBody) second.getBody()).getContentString());
        assertEquals("\"v1\"", saved.get().get(LocalServers.base(server) + "/list").getEtag());
        // the one-argument execute answers from the cache alone (the server is not asked again)
        HttpResponse cached = client.execute(new HttpRequest(HttpMethod.GET, HttpUrl2.parse(LocalServers.base(server) + "/list")));
        assertEquals("[1,2]", ((ResponseBody) cached.getBody()).getContentString());
        assertEquals(2, recorder.requests.size());
    }

    @Test
    void unknownCertificateIsReportedAndTrustedOnceAllowed() throws Exception {
        LocalServers.Recorder recorder = new LocalServers.Recorder();
        tls = new LocalServers.Tls(LocalServers.replies(recorder, "secure", 200));
        String thumbprint = NetworkUtil.getThumbprint(tls.certificate);

        CertificateException2 error = assertThrows(CertificateException2.class,
                () -> get(CertificatePinning.getInstance().createDefaultClient(), tls.base() + "/"));
        assertEquals(thumbprint, error.getResponse().getThumbprint());

        HttpClient trusting = CertificatePinning.getInstance().createClient(new String[]{"127.0.0.1"}, new String[]{thumbprint});
        assertEquals(HttpStatus.OK, get(trusting, tls.base() + "/").getStatusCode());

        HttpClient otherThumbprint = CertificatePinning.getInstance().createClient(new String[]{"127.0.0.1"}, new String[]{"00"});
        assertThrows(CertificateException2.class, () -> get(otherThumbprint, tls.base() + "/"));
    }
}
