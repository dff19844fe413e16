/*
 * Keeps the proxy settings as one encrypted JSON row, under a fixed key, in a key-value table,
 * with a copy held in memory in front of it. The constructor opens the DAO and creates the table
 * if it is missing. A read decrypts and parses the row only while nothing is cached, a write
 * updates the copy and then stores it, and a removal clears both.
 */
package com.zenrodor.java.network.proxy;

import com.zenrodor.java.common.json.JsonMapper;
import com.zenrodor.java.common.platform.Database;
import com.zenrodor.java.common.util.KeyValueEntry;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

public class ProxySettingsDao {

    private static final String PROXY_KEY = "proxy";

    /**
     * Stays null when the constructor's database setup throws; the methods then skip storage and
     * work on the cached copy alone.
     */
    private Dao<KeyValueEntry, String> dao;
    private ProxySettings proxySettings;

    public ProxySettingsDao() {
        try {
            ConnectionSource databaseConnection = Database.getConnectionSource();
            dao = DaoManager.createDao(databaseConnection, KeyValueEntry.class);
            TableUtils.createTableIfNotExists(databaseConnection, KeyValueEntry.class);
        } catch (SQLException e) {
            com.zenrodor.java.logging.Logger.dao().error("proxy-settings-dao constructor", e);
        }
    }

    public ProxySettings getProxySettings() {
        // Storage is read only while nothing is cached, so a missing row, or a decrypt or parse
        // that fails and is logged, leaves null and is tried again on the next call.
        if (proxySettings == null && dao != null) {
            try {
                KeyValueEntry entry = dao.queryForId(PROXY_KEY);
                if (entry != null) {
                    String encryptedValue = entry.getValue();
                    String value = Database.cipher().decrypt(encryptedValue);
                    proxySettings = JsonMapper.INSTANCE.read(value, ProxySettings.class);
                }
            } catch (Exception e) {
                com.zenrodor.java.logging.Logger.proxy().error("proxy-settings-dao get-proxy-settings", e);
            }
        }
        return proxySettings;
    }

    public ProxySettings getProxy() {
        return getProxySettings();
    }

    public void setProxySettings(ProxySettings proxySettings) {
        // The cache is set before storing, so it keeps the new value even when serializing,
        // encrypting or writing fails and is only logged.
        this.proxySettings = proxySettings;
        if (dao != null) {
            try {
                String value = JsonMapper.INSTANCE.serialize(proxySettings);
                String encryptedValue = Database.cipher().encrypt(value);
                // createOrUpdate writes under the same fixed id each time, replacing the earlier
                // row rather than adding another.
                dao.createOrUpdate(new KeyValueEntry(PROXY_KEY, encryptedValue));
            } catch (Exception e) {
                com.zenrodor.java.logging.Logger.proxy().error("proxy-settings-dao update-proxy-settings", e);
            }
        }
    }

    public void reset() {
        removeProxySettings();
    }

    public void removeProxySettings() {
        this.proxySettings = null;
        if (dao != null) {
            try {
                dao.deleteById(PROXY_KEY);
            } catch (SQLException e) {
                com.zenrodor.java.logging.Logger.proxy().error("proxy-settings-dao remove-proxy-settings", e);
            }
        }
    }
}
