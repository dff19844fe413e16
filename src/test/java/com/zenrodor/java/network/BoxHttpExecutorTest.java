package com.zenrodor.java.network;

import com.zenrodor.java.network.http.HttpStatus;

import com.sun.net.httpserver.HttpServer;
import com.zenrodor.java.c.e.cache.ResponseCache;
import com.zenrodor.java.core.AppInfo;
import com.zenrodor.java.core.DatabaseManager;
import com.zenrodor.java.core.TestPlatform;
import com.zenrodor.java.error.CancellationToken;
import com.zenrodor.java.network.content.FileContent;
import com.zenrodor.java.network.content.MultipartContent;
import com.zenrodor.java.network.content.StringContent;
import com.zenrodor.java.network.exception.RequestException;
import com.zenrodor.java.network.http.NetworkUtil;
import com.zenrodor.java.network.proxy.ProxySettings;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Part 002's HttpClient stack (BoxHttpExecutor) against local servers. */
class BoxHttpExecutorTest {
    private HttpServer server;
    private LocalServers.Tls tls;

    @BeforeAll
    static void platform() {
        AppInfo.provider = TestPlatform.release();
    }

    @AfterEach
    void stop() {
        System.clearProperty(HostMapping.PROPERTY);
        NetworkManager.getInstance().clear();
        if (DatabaseManager.manager != null) CertificatePinning.getInstance().getConfiguration().removeProxySettings();
        if (server != null) server.stop(0);
        if (tls != null) tls.server.stop(0);
    }

    private static HttpExchange get(RequestExecutor executor, UrlBuilder url) throws Exception {
        return executor.executeWithBody(new Request(HttpMethod.GET, url), new CancellationToken());
    }

    @Test
    void statusAndBodyOfTheResponse() throws Exception {
        LocalServers.Recorder recorder = new LocalServers.Recorder();
        server = LocalServers.http(LocalServers.replies(recorder, "{\"error\":\"missing\"}", 404));

        HttpExchange response = get(NetworkManager.getInstance().getRequestExecutor(), UrlBuilder.parse(LocalServers.base(server) + "/files/a"));

        assertEquals(HttpStatus.NotFound, response.getStatusCode());
        assertEquals("{\"error\":\"missing\"}", ((StringContent) response.getContent()).getContentString());
        assertEquals(List.of("GET /files/a"), recorder.requests);
    }

    @Test
    void retriesOnTooManyRequestsAndServerErrors() throws Exception {
        LocalServers.Recorder recorder = new LocalServers.Recorder();
        server = LocalServers.http(LocalServers.replies(recorder, "ok", 429, 500, 200));

        HttpExchange response = get(NetworkManager.getInstance().getRequestExecutor(), UrlBuilder.parse(LocalServers.base(server) + "/"));

        assertEquals(HttpStatus.OK, response.getStatusCode());
        assertEquals(3, recorder.requests.size());
    }

    @Test
    void mappedHostGoesToTheLocalBaseUrl() throws Exception {
        LocalServers.Recorder recorder = new LocalServers.Recorder();
        server = LocalServers.http(LocalServers.replies(recorder, "mapped", 200));
        System.setProperty(HostMapping.PROPERTY, "api.provider.invalid=" + LocalServers.base(server) + "/provider");

        RequestExecutor executor = NetworkManager.getInstance().getRequestExecutor();
        assertEquals(HttpStatus.OK, get(executor, UrlBuilder.create("https", "api.provider.invalid").addPathSegment("2").addPathSegment("files")).getStatusCode());
        assertEquals(HttpStatus.OK, get(executor, UrlBuilder.parse("https://api.provider.invalid/oauth2/token?grant=code")).getStatusCode());

        assertEquals(List.of("GET /provider/2/files", "GET /provider/oauth2/token?grant=code"), recorder.requests);
        assertEquals(LocalServers.base(server) + "/provider/authorize?client_id=a", HostMapping.map("https://api.provider.invalid/authorize?client_id=a"));
    }

    @Test
    void requestsGoThroughTheConfiguredProxy() throws Exception {
        LocalServers.Recorder recorder = new LocalServers.Recorder();
        server = LocalServers.http(LocalServers.replies(recorder, "via proxy", 200));
        NetworkManager.getInstance().setProxy(new ProxyConfig().setProxyHost("127.0.0.1").setProxyPort(server.getAddress().getPort()));

        HttpExchange response = get(NetworkManager.getInstance().getRequestExecutor(), UrlBuilder.parse("http://target.invalid/data"));

        assertEquals(HttpStatus.OK, response.getStatusCode());
        assertEquals(List.of("GET http://target.invalid/data"), recorder.requests);
    }

    /** the program's proxy setting (001's pre-session pane) reaches this stack too */
    @Test
    void programsProxyWithCredentialsAndNoneApplyToTheNextRequest() throws Exception {
        OkHttpRequestClientTest.database();
        LocalServers.Recorder recorder = new LocalServers.Recorder();
        server = LocalServers.http(LocalServers.proxyWithCredentials(recorder));
        // kept from before the setting, as the analytics service keeps it from the program's start
        RequestExecutor executor = NetworkManager.getInstance().getRequestExecutor();
        CertificatePinning.getInstance().getConfiguration().setProxySettings(new ProxySettings().setProxyHost("127.0.0.1")
                .setProxyPort(server.getAddress().getPort()).setUsername("user").setPassword("secret"));
        assertEquals(HttpStatus.OK, get(executor, UrlBuilder.parse("http://target.invalid/a")).getStatusCode());

        CertificatePinning.getInstance().getConfiguration().setProxySettings(new ProxySettings());
        assertEquals(HttpStatus.OK, get(executor, UrlBuilder.parse(LocalServers.base(server) + "/b")).getStatusCode());

        assertEquals(List.of("Basic dXNlcjpzZWNyZXQ= GET http://target.invalid/a", "null GET /b"), recorder.requests);
    }

    @Test
    void proxyFromTheAutoConfigFile() throws Exception {
        LocalServers.Recorder recorder = new LocalServers.Recorder();
        server = LocalServers.http(LocalServers.replies(recorder, "via pac", 200));
        Path pac = Files.writeString(Files.createTempFile("proxy002", ".pac"), "function FindProxyForURL(url, host) {\n  return \"PROXY 127.0.0.1:"
                + server.getAddress().getPort() + "; DIRECT\";\n}\n");
        NetworkManager.getInstance().setProxy(new ProxyConfig().setPacUrl(pac.toUri().toURL()));

        assertEquals(HttpStatus.OK, get(NetworkManager.getInstance().getRequestExecutor(), UrlBuilder.parse("http://target.invalid/pac")).getStatusCode());
        assertEquals(List.of("GET http://target.invalid/pac"), recorder.requests);
    }

    @Test
    void multipartOfTextAndFileReachesTheServer() throws Exception {
        AtomicReference<String> received = new AtomicReference<>();
        server = LocalServers.http(exchange -> {
            received.set(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            LocalServers.send(exchange, 201, "{}");
        });
        Path file = Files.writeString(Files.createTempFile("upload", ".bin"), "file data");
        MultipartContent content = new MultipartContent();
        StringContent parent = new StringContent("0");
        parent.setName("parent_id");
        FileContent data = new FileContent("application/octet-stream", file.toString(), "a.bin");
        data.setName("filename");
        content.addContent(parent);
        content.addContent(data);
        Request request = new ProgressRequest(HttpMethod.POST, UrlBuilder.parse(LocalServers.base(server) + "/files/content"), null);
        request.setContent(content);

        assertEquals(HttpStatus.Created, NetworkManager.getInstance().getRequestExecutor().executeWithBody(request, new CancellationToken()).getStatusCode());
        assertTrue(received.get().contains("name=\"parent_id\"\r\n\r\n0\r\n"), received.get());
        assertTrue(received.get().contains("name=\"filename\"; filename=\"a.bin\""), received.get());
        assertTrue(received.get().contains("file data\r\n--bc_boundary--"), received.get());
    }

    @Test
    void notModifiedIsAnsweredFromTheETagCache() throws Exception {
        List<String> conditions = new CopyOnWriteArrayList<>();
        server = LocalServers.http(exchange -> {
            conditions.add(String.valueOf(exchange.getRequestHeaders().getFirst("If-None-Match")));
            exchange.getResponseHeaders().add("ETag", "\"v1\"");
            LocalServers.send(exchange, conditions.size() == 1 ? 200 : 304, conditions.size() == 1 ? "[1,2]" : "");
        });
        AtomicReference<Map<String, ApiResponse>> saved = new AtomicReference<>();
        RequestExecutor executor = NetworkManager.getInstance().createExecutor(new String[0], new String[0], new ResponseCache(saved::set, new HashMap<>()));
        String url = LocalServers.base(server) + "/list";

        assertEquals(HttpStatus.OK, get(executor, UrlBuilder.parse(url)).getStatusCode());
        HttpExchange second = get(executor, UrlBuilder.parse(url));

        assertEquals(List.of("null", "\"v1\""), conditions);
        assertEquals(HttpStatus.NotModified, second.getStatusCode());
        assertEquals("[1,2]", ((StringContent) second.getContent()).getContentString());
        assertEquals("\"v1\"", saved.get().get(url).getEtag());
        // the one-argument execute answers from the cache alone
        assertEquals("[1,2]", ((StringContent) executor.execute(new Request(HttpMethod.GET, UrlBuilder.parse(url))).getContent()).getContentString());
        assertEquals(2, conditions.size());
    }

    @Test
    void aChangedResourceIsReadAgainPastItsCachedETag() throws Exception {
        AtomicReference<String> etag = new AtomicReference<>("\"v1\"");
        server = LocalServers.http(exchange -> {
            String ifMatch = exchange.getRequestHeaders().getFirst("If-Match");
            exchange.getResponseHeaders().add("ETag", etag.get());
            LocalServers.send(exchange, ifMatch != null && !ifMatch.equals(etag.get()) ? 412 : 200, "content " + etag.get());
        });
        RequestExecutor executor = NetworkManager.getInstance().createExecutor(new String[0], new String[0], new ResponseCache(map -> { }, new HashMap<>()));
        String url = LocalServers.base(server) + "/list";
        get(executor, UrlBuilder.parse(url));
        etag.set("\"v2\"");

        HttpExchange changed = get(executor, UrlBuilder.parse(url));

        assertEquals(HttpStatus.OK, changed.getStatusCode());
        assertEquals("content \"v2\"", ((StringContent) changed.getContent()).getContentString());
    }

    @Test
    void unknownCertificateIsReportedAndTrustedOnceAllowed() throws Exception {
        LocalServers.Recorder recorder = new LocalServers.Recorder();
        tls = new LocalServers.Tls(LocalServers.replies(recorder, "secure", 200));
        String thumbprint = NetworkUtil.getThumbprint(tls.certificate);

        RequestException error = assertThrows(RequestException.class,
                () -> get(NetworkManager.getInstance().getRequestExecutor(), UrlBuilder.parse(tls.base() + "/")));
        assertEquals(thumbprint, error.getParameters().getThumbprint());

        RequestExecutor trusting = NetworkManager.getInstance().createClient(new String[]{"127.0.0.1"}, new String[]{thumbprint});
        assertEquals(HttpStatus.OK, get(trusting, UrlBuilder.parse(tls.base() + "/")).getStatusCode());
    }
}
