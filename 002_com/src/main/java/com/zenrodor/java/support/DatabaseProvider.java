package com.zenrodor.java.support;

import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

/**
 * Supplies the ORMLite ConnectionSource and the Crypto that DatabaseLocator hands out.
 */
public interface DatabaseProvider {

	ConnectionSource getConnectionSource() throws SQLException;

	Crypto getCrypto();
}
