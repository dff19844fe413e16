/*
 * Static access point that forwards database requests to the DatabaseProvider in manager, which
 * must be assigned before either getter runs.
 */
package com.zenrodor.java.core;

import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class DatabaseManager {

    public static DatabaseProvider manager;

    public static ConnectionSource getConnectionSource() throws SQLException {
        return manager.getConnectionSource();
    }

    public static Codec getHelper() {
        return manager.getCodec();
    }
}
