/*
 * Loads and saves the cache settings as one JSON string in the shared settings table under the key
 * filecache, and keeps the last value in memory. Database failures are logged rather than thrown,
 * so callers always receive settings. If the Dao could not be built, no row exists, or reading
 * fails, getSettings falls back to defaults.
 */
package com.zenrodor.java.e.cache;

import com.zenrodor.java.core.DatabaseManager;
import com.zenrodor.java.common.json.JsonMapper;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.common.settings.SettingsEntry;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

public class CacheSettingsStore {

    private static final String SETTINGS_KEY = "filecache";

    private Dao<SettingsEntry, String> dao;
    private CacheSettings settings;

    public CacheSettingsStore() {

        try {
            ConnectionSource connectionSource = DatabaseManager.getConnectionSource();

            // initialize dao and instantiate schema mapping.
            // orm-lite is responsible to build the database schema
            this.dao = DaoManager.createDao(connectionSource, SettingsEntry.class);
            TableUtils.createTableIfNotExists(connectionSource, SettingsEntry.class);
        } catch (SQLException ex) {
            // On failure dao stays null, and the store then works in memory only.
            Logger.getSettings().errorWithException("filecache-settings-dao constructor", ex);
        }
    }

    public CacheSettings getSettings() {
        // Reads the database only while nothing is cached; once loaded or defaulted, later calls
        // return the same object.
        if (this.settings == null && this.dao != null) {
            try {
                SettingsEntry settingsEntry = this.dao.queryForId(SETTINGS_KEY);
                if (settingsEntry != null) {
                    String json = settingsEntry.getValue();
                    this.settings = JsonMapper.JsonSerializer.read(json, CacheSettings.class);
                }
            } catch (Exception ex) {
                Logger.getSettings().errorWithException("filecache-settings-dao get-filecache-settings", ex);
            }
        }

        if (this.settings == null) {
            this.settings = new CacheSettings();
        }

        return this.settings;
    }

    public void setSettings(CacheSettings settings) {
        // The value is kept in memory first, so it is used even if persisting fails.
        this.settings = settings;

        if (this.dao != null) {
            try {
                String json = JsonMapper.JsonSerializer.write(settings);
                this.dao.createOrUpdate(new SettingsEntry(SETTINGS_KEY, json));
            } catch (Exception ex) {
                Logger.getSettings().errorWithException("filecache-settings-dao update-filecache-settings", ex);
            }
        }
    }

    public void clearSettings() {
        // Dropping the cached value makes the next getSettings read again, and with the row
        // deleted it then returns new defaults.
        this.settings = null;

        if (this.dao != null) {
            try {
                this.dao.deleteById(SETTINGS_KEY);
            } catch (SQLException ex) {
                Logger.getSettings().errorWithException("filecache-settings-dao remove-filecache-settings", ex);
            }
        }
    }
}
