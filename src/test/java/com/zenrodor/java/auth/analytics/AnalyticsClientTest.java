package com.zenrodor.java.auth.analytics;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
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

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The analytics client against the analytics-server stand-in (stubs/analytics-server) on
 * 127.0.0.1, reached through the host setting: nothing is queued until the user turns analytics
 * on; then the activities go to the server, their tagged fields encrypted once the user's
 * analytics key is known.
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

    private static Process server;
    private static String base;
    private AnalyticsClient client;
    /** the activities the stand-in had stored before the test */
    private int storedBefore;

    /**
     * the analytics-server stand-in: the server allows analytics and takes bulks of one activity;
     * whether the user wants analytics is the user's setting
     */
    @BeforeAll
    static void startServer() throws Exception {
        File source = new File("stubs/analytics-server/AnalyticsServer.java").getAbsoluteFile();
        server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), source.getPath(), "--port", "0",
                "--settings", "userEnabled=false,bulksize=1,maxItemCount=10,analyticsEnabled=true")
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        String line = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8)).readLine();
        base = "http://127.0.0.1:" + line.substring(line.lastIndexOf(':') + 1) + "/api/v0";
    }

    @AfterAll
    static void stopServer() throws Exception {
        server.destroy();
        server.waitFor();
    }

    @BeforeEach
    void start() throws Exception {
        AppInfo.provider = TestPlatform.of(Map.of("isDebug", args -> false, "getInternalsDirectory", args -> dir.toString()));
        System.setProperty(HostMapping.PROPERTY, "analytics.vendor.example=" + base);
        storedBefore = stored().size();
    }

    @AfterEach
    void stop() {
        if (client != null) {
            client.stop();
        }
        System.clearProperty(HostMapping.PROPERTY);
    }

    /** the activities the stand-in has stored for the client's app key, each as JSON */
    private static List<String> stored() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(base + "/activities").openConnection();
        connection.setRequestProperty("Authorization", "Bearer " + "<PROD_APP_KEY>");
        String json;
        try (InputStream in = connection.getInputStream()) {
            json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        List<String> activities = new ArrayList<>();
        for (Object activity : new ObjectMapper().readValue(json, List.class)) {
            activities.add(new ObjectMapper().writeValueAsString(activity));
        }
        return activities;
    }

    /** the activities stored during this test, once {count} of them arrived */
    private List<String> awaitUploads(int count) throws Exception {
        List<String> all = stored();
        for (int i = 0; i < 100 && all.size() - storedBefore < count; i++) {
            Thread.sleep(100);
            all = stored();
        }
        return all.subList(storedBefore, all.size());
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
        List<String> uploads = awaitUploads(0);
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

        String upload = awaitUploads(1).get(0);
        assertTrue(upload.contains("\"activityName\":\"searched\""), upload);
        assertTrue(upload.contains("\"platform\":\"linux\""), upload);
        assertTrue(upload.contains("\"query\":\""), upload);
        assertFalse(upload.contains("tax return"), upload);
    }
}
