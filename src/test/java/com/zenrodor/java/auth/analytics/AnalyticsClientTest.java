package com.zenrodor.java.auth.analytics;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.sun.net.httpserver.HttpServer;
import com.zenrodor.java.analytics.AnalyticsActivity;
import com.zenrodor.java.analytics.AnalyticsSettings;
import com.zenrodor.java.analytics.api.NamedItem;
import com.zenrodor.java.core.AppInfo;
import com.zenrodor.java.core.TestPlatform;
import com.zenrodor.java.crypto.key.BaseKey;
import com.zenrodor.java.crypto.key.KeyMap;
import com.zenrodor.java.crypto.key.KeyNames;
import com.zenrodor.java.keyholder2.LicenseType;
import com.zenrodor.java.keyholder2.User;
import com.zenrodor.java.network.HostMapping;
import com.zenrodor.java.processing.FieldTag;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The analytics client against a stand-in of the analytics server on 127.0.0.1, reached through
 * the host setting: nothing is queued until the user turns analytics on; then the activities go
 * to the server, their tagged fields encrypted once the user's analytics key is known.
 */
class AnalyticsClientTest {

    public static class Opened extends NamedItem {
        @JsonProperty("screen")
        public String screen;

        public Opened(String screen) {
            this.screen = screen;
        }

        @Override
        public String getName() {
            return "opened";
        }
    }

    @TempDir
    Path dir;

    private HttpServer server;
    private AnalyticsClient client;
    private final List<String> uploads = new CopyOnWriteArrayList<>();

    @BeforeEach
    void start() throws Exception {
        AppInfo.provider = TestPlatform.of(Map.of("isDebug", args -> false, "getDeviceId", args -> dir.toString()));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/analytics", exchange -> {
            String answer = "";
            int status = 201;
            if (exchange.getRequestURI().getPath().endsWith("/settings")) {
                // the server allows analytics; whether the user wants it is the user's setting
                answer = "{\"userEnabled\":false,\"bulksize\":1,\"maxItemCount\":10,\"analyticsEnabled\":true}";
                status = 200;
            } else {
                uploads.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            }
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        System.setProperty(HostMapping.PROPERTY, "analytics.vendor.example=http://127.0.0.1:" + server.getAddress().getPort() + "/analytics");
    }

    @AfterEach
    void stop() {
        if (client != null) {
            client.stop();
        }
        System.clearProperty(HostMapping.PROPERTY);
        server.stop(0);
    }

    private void awaitUploads(int count) throws InterruptedException {
        for (int i = 0; i < 100 && uploads.size() < count; i++) {
            Thread.sleep(100);
        }
    }

    /** a user whose key map holds the given analytics key */
    private static User user(String id, BaseKey analyticsKey) {
        KeyMap keys = new KeyMap();
        keys.put(KeyNames.ANALYTICS_KEY, analyticsKey);
        return (User) Proxy.newProxyInstance(User.class.getClassLoader(), new Class<?>[]{User.class}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "getId":
                    return id;
                case "getKeys":
                    return keys;
                case "getAccountType":
                    return LicenseType.PERSONAL;
                default:
                    throw new IllegalStateException("not answered in test: " + method.getName());
            }
        });
    }

    @Test
    void nothingIsSentUntilTheUserTurnsAnalyticsOn() throws Exception {
        AnalyticsSettings settings = new AnalyticsSettings();
        client = AnalyticsClient.create(settings, () -> null, "device-1", "1.0", "client", "linux");

        AnalyticsActivity.track(new Opened("before"));
        settings.setUserEnabled(true);
        AnalyticsActivity.track(new Opened("after"));

        awaitUploads(1);
        Thread.sleep(300);
        assertEquals(1, uploads.size());
        assertTrue(uploads.get(0).contains("\"screen\":\"after\""), uploads.get(0));
        assertFalse(uploads.get(0).contains("before"), uploads.get(0));
    }

    public static class Searched extends NamedItem {
        @FieldTag
        @JsonProperty("query")
        public String query = "tax return 2026";

        @Override
        public String getName() {
            return "searched";
        }
    }

    @Test
    void taggedFieldsAreSentEncryptedWithTheUsersAnalyticsKey() throws Exception {
        byte[] keyBytes = new byte[64];
        new SecureRandom().nextBytes(keyBytes);
        BaseKey analyticsKey = new BaseKey("analytics");
        analyticsKey.setBytes(keyBytes);

        AnalyticsSettings settings = new AnalyticsSettings();
        client = AnalyticsClient.create(settings, () -> user("user-42", analyticsKey), "device-1", "1.0", "client", "linux");
        // the key is taken while analytics is still off; turning it on builds the encrypting sender
        client.onSettingsReady();
        settings.setUserEnabled(true);

        AnalyticsActivity.track(new Searched());

        awaitUploads(1);
        String upload = uploads.get(0);
        assertTrue(upload.contains("\"activityName\":\"searched\""), upload);
        assertTrue(upload.contains("\"platform\":\"linux\""), upload);
        assertTrue(upload.contains("\"query\":\""), upload);
        assertFalse(upload.contains("tax return"), upload);
    }
}
