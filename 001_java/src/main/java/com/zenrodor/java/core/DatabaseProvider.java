/*
 * Supplies the ORMLite connection source for database access together with the Codec to use with
 * it.
 */
package com.zenrodor.java.core;

import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public interface DatabaseProvider {

    ConnectionSource getConnectionSource() throws SQLException;

    Codec getCodec();
}
