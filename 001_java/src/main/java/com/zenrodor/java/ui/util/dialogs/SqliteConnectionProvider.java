/*
 * Supplies an ORMLite connection source for a SQLite database file, and a new DatabaseCrypto as
 * codec. The connection source lives in a static field shared by every instance. It is built
 * lazily on the first call and then reused until it reports itself closed.
 */
package com.zenrodor.java.ui.util.dialogs;

import com.zenrodor.java.core.AppInfo;
import com.zenrodor.java.core.Codec;
import com.zenrodor.java.core.DatabaseProvider;
import com.zenrodor.java.ui.database.DatabaseCrypto;
import com.j256.ormlite.jdbc.JdbcConnectionSource;
import com.j256.ormlite.support.ConnectionSource;

import java.io.File;
import java.sql.SQLException;

/**
 * the database provider implementation for sqlite
 */
public class SqliteConnectionProvider implements DatabaseProvider {

    /**
     * the database file name
     */
    private static final String DB_FILE_NAME = "zenrodor.db";

    /**
     * the url prefix to point at the database file
     */
    private static final String SQLITE_URL_PREFIX = "jdbc:sqlite:";

    /**
     * the connection source to connect with the database
     */
    private static JdbcConnectionSource connectionSource;

    /**
     * {@inheritDoc}
     */
    @Override
    public ConnectionSource getConnectionSource() throws SQLException {

        // A missing or closed source is replaced by a new one rather than reopened; isOpen is
        // given null as its table name.
        if (connectionSource == null || !connectionSource.isOpen(null)) {

            // only errors of ORMLite will be logged
            System.setProperty("com.j256.ormlite.logger.level", "ERROR");

            // create folder structure
            new File(AppInfo.getInternalsDirectory()).mkdirs();

            // create the connection source object
            String databaseUrl = SQLITE_URL_PREFIX + AppInfo.getInternalsDirectory() + File.separator + DB_FILE_NAME;

            // With a device id of d1 and / as separator, the URL becomes
            // jdbc:sqlite:d1/zenrodor.db, inside the folder made just above.
            connectionSource = new JdbcConnectionSource(databaseUrl);
        }

        return connectionSource;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Codec getCodec() {

        // A new codec object is created on every call, unlike the cached connection source.
        return new DatabaseCrypto();
    }
}
