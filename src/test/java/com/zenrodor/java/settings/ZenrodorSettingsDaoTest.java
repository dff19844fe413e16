package com.zenrodor.java.settings;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.jdbc.JdbcConnectionSource;
import com.j256.ormlite.support.ConnectionSource;
import com.zenrodor.java.common.util.KeyValueSetting;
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
import static org.junit.jupiter.api.Assertions.assertNull;

class ZenrodorSettingsDaoTest {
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
    void storedSettingsAreReadBackByANewDaoAndClearedSettingsAreGone() throws Exception {
        new ZenrodorSettingsDao().setSettings("encrypted-settings");

        assertEquals("encrypted-settings", new ZenrodorSettingsDao().getSettings());
        // both parts' settings stores share the one key/value table
        Dao<KeyValueSetting, String> table = DaoManager.createDao(connectionSource, KeyValueSetting.class);
        assertEquals("encrypted-settings", table.queryForId("zenrodor").getValue());

        ZenrodorSettingsDao dao = new ZenrodorSettingsDao();
        dao.setSettings("second");
        dao.clearSettings();
        assertNull(dao.getSettings());
        assertNull(new ZenrodorSettingsDao().getSettings());
    }
}
