/*
 * Stores ApplicationSettings as a single encoded JSON string in an ORMLite key-value table and
 * keeps the last instance in memory. The constructor gets the DAO and creates the table if needed.
 * Reads decode the stored value with the database helper and then parse it as JSON. Saves write
 * JSON, encode it and store it with createOrUpdate.
 */
package com.zenrodor.java.ui.database;

import com.zenrodor.java.core.DatabaseManager;
import com.zenrodor.java.common.json.JsonMapper;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.common.util.KeyValueEntry;
import com.zenrodor.java.ui.settings.ApplicationSettings;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

public class ApplicationSettingsDao {
        /**
         * The single row key for the whole settings JSON, so at most one settings record is
         * stored.
         */
        private static final String APPLICATION_KEY = "application";

        private Dao<KeyValueEntry, String> dao;
        /**
         * Last instance read or saved; once set, reads return it without touching the table.
         */
        private ApplicationSettings applicationSettings;

        public ApplicationSettingsDao() {
            try { 
                ConnectionSource connectionSource = DatabaseManager.getConnectionSource();
                this.dao = DaoManager.createDao(connectionSource, KeyValueEntry.class);
             
                TableUtils.createTableIfNotExists(connectionSource, KeyValueEntry.class);
            }
            catch (SQLException e) {
                // On failure dao stays null, and each method then works on the cache alone.
                Logger.getSettings().errorWithException("application-settings-dao constructor", e);
            }
        }

        public ApplicationSettings getApplicationSettings() {
            if (this.applicationSettings != null) {
                return this.applicationSettings;
            }
            
            if (this.dao == null) {
                return null;
            }

            try {
                KeyValueEntry entry;
                // With no row the cache stays null, so the next call queries the table again.
                if ((entry = this.dao.queryForId(ApplicationSettingsDao.APPLICATION_KEY)) != null) {
                    String json = entry.getValue();
                    json = DatabaseManager.getHelper().decode(json);
                    this.applicationSettings = JsonMapper.instance.read(json, ApplicationSettings.class);
                }
            }
            catch (Throwable e) {
                Logger.getSettings().errorWithException("application-settings-dao get-application-settings", e);
            }

            return this.applicationSettings;
        }

        public void saveApplicationSettings(ApplicationSettings applicationSettings) {
            // Set before the table check, so even without a table later reads return this
            // instance.
            this.applicationSettings = applicationSettings;
            
            if (this.dao == null) {
                return;
            }

            try {
                String json = JsonMapper.instance.write(applicationSettings);
                json = DatabaseManager.getHelper().encode(json);
                this.dao.createOrUpdate(new KeyValueEntry(ApplicationSettingsDao.APPLICATION_KEY, json));
            }
            catch (Throwable e) {
                Logger.getSettings().errorWithException("application-settings-dao update-application-settings", e);
            }
        }
        
        public void removeApplicationSettings() {
            // Clearing the cache first sends the next read back to the table, which returns null
            // once the row is gone.
            this.applicationSettings = null;
            
            if (this.dao == null) {
                return;
            }

            try {
                this.dao.deleteById(ApplicationSettingsDao.APPLICATION_KEY);
            }
            catch (SQLException e) {
                Logger.getSettings().errorWithException("application-settings-dao remove-application-settings", e);
            }
        }
    }
