/*
 * Static service locator that forwards connection-source and crypto lookups to provider, which
 * must be assigned before either call.
 */
package com.zenrodor.java.support;

import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class DatabaseLocator {
	public static DatabaseProvider provider;

	public static ConnectionSource getConnectionSource() throws SQLException {
		return provider.getConnectionSource();
	}
	public static Crypto getCrypto() {
		return provider.getCrypto();
	}
}
