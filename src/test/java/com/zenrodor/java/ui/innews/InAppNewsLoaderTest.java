/*
 * The in-app news check of the program (001's loader with the application settings) against the
 * news-server stand-in (stubs/news-server), reached through the host setting: a news item meant for the user is found (200) and its page URL is kept for the
 * news dialog; once shown, the server answers 404 and no dialog is due.
 */
package com.zenrodor.java.ui.innews;

import com.j256.ormlite.jdbc.JdbcConnectionSource;
import com.j256.ormlite.support.ConnectionSource;
import com.zenrodor.java.core.AppInfo;
import com.zenrodor.java.core.Codec;
import com.zenrodor.java.core.DatabaseManager;
import com.zenrodor.java.core.TestPlatform;
import com.zenrodor.java.keyholder2.LicenseType;
import com.zenrodor.java.keyholder2.User;
import com.zenrodor.java.network.HostMapping;
import com.zenrodor.java.support.Crypto;
import com.zenrodor.java.support.DatabaseLocator;
import com.zenrodor.java.support.DatabaseProvider;
import com.zenrodor.java.ui.app.storage.ApplicationSettingsStore;
import com.zenrodor.java.ui.settings.ApplicationSettings;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class InAppNewsLoaderTest {

    @TempDir
    Path dir;

    private Process server;

    @AfterEach
    void stop() throws Exception {
        System.clearProperty(HostMapping.PROPERTY);
        if (server != null) {
            server.destroy();
            server.waitFor();
        }
    }

    /** starts the stand-in with one news page for English-speaking users and maps the news host to it */
    private void startServer() throws Exception {
        Path page = Files.write(dir.resolve("news.html"), "<html><body>news</body></html>".getBytes(StandardCharsets.UTF_8));
        File source = new File("stubs/news-server/NewsServer.java").getAbsoluteFile();
        server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), source.getPath(), "--port", "0",
                "--item", "page=" + page + ",language=en").redirectError(ProcessBuilder.Redirect.INHERIT).start();
        String line = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8)).readLine();
        System.setProperty(HostMapping.PROPERTY, "www.news-provider.example=http://127.0.0.1:" + line.substring(line.lastIndexOf(':') + 1));
    }

    @SuppressWarnings("unchecked")
    private static <T> T answering(Class<T> type, Map<String, Object> answers) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            if (!answers.containsKey(method.getName())) {
                throw new IllegalStateException("not answered in test: " + method.getName());
            }
            return answers.get(method.getName());
        });
    }

    /** application settings (and the HTTP client's proxy settings) in a temporary settings database, stored as given */
    private ApplicationSettings settings(String language) throws Exception {
        ConnectionSource source = new JdbcConnectionSource("jdbc:sqlite:" + dir.resolve("settings.db"));
        if (DatabaseManager.manager == null) {
            DatabaseManager.manager = new com.zenrodor.java.core.DatabaseProvider() {
                public ConnectionSource getConnectionSource() { return source; }
                public Codec getCodec() { return new Codec() {
                    public String encode(String data) { return data; }
                    public String decode(String data) { return data; }
                }; }
            };
        }
        DatabaseLocator.provider = new DatabaseProvider() {
            public ConnectionSource getConnectionSource() { return source; }
            public Crypto getCrypto() { return new Crypto() {
                public String encrypt(String value) { return value; }
                public String decrypt(String value) { return value; }
            }; }
        };
        ApplicationSettings settings = new ApplicationSettings(new ApplicationSettingsStore());
        settings.setShowInAppNews(true);
        settings.setLanguageSettings(language);
        return settings;
    }

    @Test
    void newsForTheUserAreFoundOnceAndNotAgainAfterTheServersNotFound() throws Exception {
        AppInfo.provider = TestPlatform.of(Map.of("isDebug", args -> false, "isWindows", args -> false, "isMac", args -> false,
                "isLinux", args -> true, "getVersion", args -> "3.1"));
        startServer();
        User user = answering(User.class, Map.of("getId", "user-1", "getAccountType", LicenseType.FREE, "getFirstname", "Ada",
                "getLastname", "Lovelace", "getCountry", "DE"));

        InAppNewsLoader news = new InAppNewsLoader();
        assertTrue(news.shouldShowInAppNews(user, settings("en")));
        assertTrue(news.getUrl().contains("/l/in-app-news?") && news.getUrl().endsWith("&force=true"), news.getUrl());

        // shown once: the server answers 404 now, and no dialog is due
        InAppNewsLoader again = new InAppNewsLoader();
        assertFalse(again.shouldShowInAppNews(user, settings("en")));
        assertNull(again.getUrl());
    }
}
