/*
 * Stores the settings string as one row of a key-value table under a fixed key and keeps a copy in
 * memory. Reads hit the database only until a value is found; writes and deletes update the cache
 * first and then the table.
 */
package com.zenrodor.java.settings;

import com.zenrodor.java.common.platform.Database;
import com.zenrodor.java.common.util.KeyValueEntry;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

public class ZenrodorSettingsDao {
    private static final String SETTINGS_KEY = "zenrodor";

    /**
     * Cached value; null means nothing has been loaded yet or the row was cleared.
     */
    private String cachedSettings;

    private Dao<KeyValueEntry, String> dao;


    public ZenrodorSettingsDao(){
        // A SQLException is logged, and if it came before the DAO was created, dao stays null and
        // every method works on the cache alone.
        try {
            ConnectionSource connectionSource = Database.getConnectionSource();
            dao = DaoManager.createDao(connectionSource, KeyValueEntry.class);
            TableUtils.createTableIfNotExists(connectionSource, KeyValueEntry.class);
        } catch (SQLException exception) {
            com.zenrodor.java.logging.Logger.forDatabaseSetup().error("zenrodor-settings-dao constructor", exception);
        }
    }

    public String getSettings(){
        // With no stored row the cache stays null, so each later call queries again.
        if (this.cachedSettings == null && dao != null){
            try{
                KeyValueEntry entity;
                entity = dao.queryForId(ZenrodorSettingsDao.SETTINGS_KEY);
                if (entity != null){
                    this.cachedSettings = entity.getValue();
                }
            } catch (Exception exception){
                com.zenrodor.java.logging.Logger.forDatabaseAccess().error("zenrodor-settings-dao get-zenrodor-settings", exception);
            }
        }

        return this.cachedSettings;
    }

    public void setSettings(String zenrodorSettings) {
        // The cache is set before writing, so later reads return the new value even if the
        // database write fails.
        this.cachedSettings = zenrodorSettings;
        if (dao != null){
            try{
                dao.createOrUpdate(new KeyValueEntry(ZenrodorSettingsDao.SETTINGS_KEY, zenrodorSettings));
            } catch (Exception exception){
                com.zenrodor.java.logging.Logger.forDatabaseAccess().error("zenrodor-settings-dao update-zenrodor-settings", exception);
            }
        }
    }

    public void clearSettings(){
        this.cachedSettings = null;

        if(dao != null){
            try{
                dao.deleteById(SETTINGS_KEY);
            } catch (Exception exception){
                com.zenrodor.java.logging.Logger.forDatabaseAccess().error("zenrodor-settings-dao remove-zenrodor-settings", exception);
            }
        }
    }
}
