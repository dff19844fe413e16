package com.zenrodor.java.ui.app.storage;

import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.serialization.Parsers;
import com.zenrodor.java.support.DatabaseLocator;
import com.zenrodor.java.common.util.KeyValueSetting;
import com.zenrodor.java.ui.settings.ApplicationSettings;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * Handles database queries for {@link ApplicationSettings}<br>
 * stored in {@link KeyValueSetting} collection.
 */
public class ApplicationSettingsStore {

    private static final String ID = "application";

    private ApplicationSettings settings;

    private Dao<KeyValueSetting, String> dao;

    /**
     * Creates the DAO and the settings table if needed
     */
    public ApplicationSettingsStore() {
        try {
            ConnectionSource connectionSource = DatabaseLocator.getConnectionSource();

            dao = DaoManager.createDao(connectionSource, KeyValueSetting.class);

            TableUtils.createTableIfNotExists(connectionSource, KeyValueSetting.class);
        } catch (SQLException e) {
            Logger.getSettings().errorWithThrowable("application-settings-dao constructor", e);
        }
    }

    /**
     * Gets the stored {@link ApplicationSettings}
     *
     * @return the stored ApplicationSettings
     */
    public ApplicationSettings getSettings() {
        if (this.settings == null && dao != null) {
            try {
                // read settings from database by id
                KeyValueSetting entity = dao.queryForId(ID);

                if (entity != null) {
                    // get the encrypted json string from response value
                    String encryptedJson = entity.getValue();

                    // decrypt json
                    String json = DatabaseLocator.getCrypto().decrypt(encryptedJson);

                    // read settings object from json string
                    this.settings = Parsers.json.read(json, ApplicationSettings.class);
                }
            } catch (Exception e) {
                Logger.getSettings().errorWithThrowable("application-settings-dao get-application-settings", e);
            }
        }

        return this.settings;
    }

    /**
     * Updates the stored settings in the database.
     *
     * @param applicationSettings that probably have changed
     */
    public void update(ApplicationSettings applicationSettings) {
        this.settings = applicationSettings;

        if (dao != null) {
            try {
                // read the json string converted from settings object
                String json = Parsers.json.toJson(applicationSettings);

                // encrypt json with database crypto
                String encryptedJson = DatabaseLocator.getCrypto().encrypt(json);

                // create a new KeyValueSetting with ID (constant) and value (encrypted json)
                dao.createOrUpdate(new KeyValueSetting(ID, encryptedJson));
            } catch (Exception e) {
                Logger.getSettings().errorWithThrowable("application-settings-dao update-application-settings", e);
            }
        }
    }

    /**
     * Removes all stored application settings
     */
    public void clear() {
        this.settings = null;

        if (dao != null) {
            try {
                dao.deleteById(ID);
            } catch (SQLException e) {
                Logger.getSettings().errorWithThrowable("application-settings-dao remove-application-settings", e);
            }
        }
    }
}
