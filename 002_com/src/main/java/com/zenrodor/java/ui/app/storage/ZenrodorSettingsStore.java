package com.zenrodor.java.ui.app.storage;

import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.support.DatabaseLocator;
import com.zenrodor.java.common.util.KeyValueSetting;
import com.zenrodor.java.core.SettingsDao;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * Handles database queries for the sdk settings stored as {@link KeyValueSetting}.
 */
public class ZenrodorSettingsStore implements SettingsDao {

    private static final String ID = "zenrodor";
    private String zenrodorSettings;
    private Dao<KeyValueSetting, String> dao;

    /**
     * Creates the DAO and the settings table if needed
     */
    public ZenrodorSettingsStore() {
        try {
            ConnectionSource connectionSource = DatabaseLocator.getConnectionSource();

            dao = DaoManager.createDao(connectionSource, KeyValueSetting.class);

            TableUtils.createTableIfNotExists(connectionSource, KeyValueSetting.class);
        } catch (SQLException e) {
            Logger.getSettings().errorWithThrowable("vault-settings-dao constructor", e);
        }
    }

    /**
     * Gets the persisted settings data.
     *
     * @return the persisted settings as {@link String} object
     */
    @Override
    public String getSettingsData() {
        if (this.zenrodorSettings == null && dao != null) {
            try {
                // read settings from database by id
                KeyValueSetting entity = dao.queryForId(ID);

                if (entity != null) {
                    // get the stored value
                    this.zenrodorSettings = entity.getValue();
                }
            } catch (SQLException e) {
                Logger.getSettings().errorWithThrowable("vault-settings-dao get-vault-settings", e);
            }
        }

        return this.zenrodorSettings;
    }

    /**
     * Creates or updates the persisted settings data
     *
     * @param zenrodorSettings the current data as {@link String} object
     */
    @Override
    public void setSettingsData(String zenrodorSettings) {
        this.zenrodorSettings = zenrodorSettings;

        if (dao != null) {
            try {
                // create a new KeyValueSetting with ID (constant) and value
                dao.createOrUpdate(new KeyValueSetting(ID, zenrodorSettings));
            } catch (SQLException e) {
                Logger.getSettings().errorWithThrowable("vault-settings-dao update-vault-settings", e);
            }
        }
    }

    /**
     * Removes the stored settings
     */
    @Override
    public void clear() {
        this.zenrodorSettings = null;

        if (dao != null) {
            try {
                dao.deleteById(ID);
            } catch (SQLException e) {
                Logger.getSettings().errorWithThrowable("vault-settings-dao remove-vault-settings", e);
            }
        }
    }
}
