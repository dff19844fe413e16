/*
 * The update check against the update-server stand-in (stubs/update-server), reached through the
 * host setting: a stored release newer than the running version is offered with its download URL
 * and signature; for the same version the check stays silent.
 */
package com.zenrodor.java.ui.util.update;

import com.j256.ormlite.jdbc.JdbcConnectionSource;
import com.j256.ormlite.support.ConnectionSource;
import com.zenrodor.java.core.AppInfo;
import com.zenrodor.java.core.Codec;
import com.zenrodor.java.core.DatabaseManager;
import com.zenrodor.java.core.DatabaseProvider;
import com.zenrodor.java.core.TestPlatform;
import com.zenrodor.java.network.HostMapping;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class UpdateUtilsTest {

    @TempDir
    Path dir;

    private Process server;

    /** the HTTP client reads its proxy settings from the settings database: a temporary one */
    @BeforeAll
    static void database() throws Exception {
        if (DatabaseManager.manager != null) return;
        File file = File.createTempFile("update-test", ".db");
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

    /** starts the stand-in with a release 2.5.0 for Linux (platform_id 102) and maps the update host to it */
    private void startServer() throws Exception {
        Path release = Files.write(dir.resolve("release.bin"), "release 2.5.0".getBytes(StandardCharsets.UTF_8));
        File source = new File("stubs/update-server/UpdateServer.java").getAbsoluteFile();
        server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), source.getPath(), "--port", "0",
                "--release", "102=2.5.0=" + release).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        String line = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8)).readLine();
        System.setProperty(HostMapping.PROPERTY, "www.vendor.example=http://127.0.0.1:" + line.substring(line.lastIndexOf(':') + 1));
    }

    @AfterEach
    void stop() throws Exception {
        System.clearProperty(HostMapping.PROPERTY);
        if (server != null) {
            server.destroy();
            server.waitFor();
        }
    }

    private static void running(String version) {
        AppInfo.provider = TestPlatform.of(Map.of("isDebug", args -> false, "isWindows", args -> false, "isMac", args -> false,
                "getVersion", args -> version, "getHardwareId", args -> "hw-1"));
    }

    @Test
    void aNewerReleaseIsOfferedAndTheSameVersionIsNot() throws Exception {
        startServer();

        running("2.4.1");
        UpdateInfo update = UpdateUtils.checkForUpdate();
        assertNotNull(update);
        assertEquals("2.5.0", update.getVersion());
        assertTrue(update.getUrl().endsWith("/download/102/2.5.0"), update.getUrl());
        assertNotNull(update.getSignature());

        running("2.5.0");
        assertNull(UpdateUtils.checkForUpdate());
    }
}
