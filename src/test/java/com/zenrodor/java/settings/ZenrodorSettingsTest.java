package com.zenrodor.java.settings;

import com.j256.ormlite.jdbc.JdbcConnectionSource;
import com.j256.ormlite.support.ConnectionSource;
import com.zenrodor.java.core.AppInfo;
import com.zenrodor.java.core.Codec;
import com.zenrodor.java.core.DatabaseManager;
import com.zenrodor.java.core.DatabaseProvider;
import com.zenrodor.java.core.PlatformProvider;
import com.zenrodor.java.core.TestPlatform;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

class ZenrodorSettingsTest {
    @TempDir
    Path dir;

    private JdbcConnectionSource connectionSource;
    private DatabaseProvider previousManager;
    private PlatformProvider previousProvider;

    @BeforeEach
    void openDatabase() throws Exception {
        previousManager = DatabaseManager.manager;
        previousProvider = AppInfo.provider;
        AppInfo.provider = TestPlatform.release();
        connectionSource = new JdbcConnectionSource("jdbc:sqlite:" + dir.resolve("zenrodor.db"));
        DatabaseManager.manager = new DatabaseProvider() {
            @Override
            public ConnectionSource getConnectionSource() {
                return connectionSource;
            }

            @Override
            public Codec getCodec() {
                throw new IllegalStateException("not used");
            }
        };
    }

    @AfterEach
    void closeDatabase() throws Exception {
        connectionSource.close();
        DatabaseManager.manager = previousManager;
        AppInfo.provider = previousProvider;
    }

    @Test
    void changedSettingsAreStoredEncryptedAndLoadedByTheNextStart() throws Exception {
        ZenrodorSettings settings = new ZenrodorSettings().observe().blockingFirst();
        settings.getUserSettings().setUserEmail("user@example.org");
        settings.getKeyServerSettings().setRefreshToken("refresh");

        // both changes are saved in the background; wait until the second one is stored
        String stored = null;
        ZenrodorSettings loaded = null;
        for (int i = 0; i < 100 && (loaded == null || loaded.getKeyServerSettings().getRefreshToken() == null); i++) {
            Thread.sleep(50);
            stored = new ZenrodorSettingsDao().getSettings();
            if (stored != null) {
                loaded = new ZenrodorSettings().observe().blockingFirst();
            }
        }
        assertNotNull(loaded);
        assertFalse(stored.contains("user@example.org"));
        assertEquals("user@example.org", loaded.getUserSettings().getUserEmail());
        assertEquals("refresh", loaded.getKeyServerSettings().getRefreshToken());
    }
}
