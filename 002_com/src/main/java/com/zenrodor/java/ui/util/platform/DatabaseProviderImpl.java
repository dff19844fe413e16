/*
 * The database provider that ComponentInitializer installs for 002 (support.DatabaseLocator): the
 * same SQLite connection source and database codec as 001's SqliteConnectionProvider.
 */
package com.zenrodor.java.ui.util.platform;

import com.zenrodor.java.support.Crypto;
import com.zenrodor.java.support.DatabaseProvider;
import com.zenrodor.java.ui.util.dialogs.SqliteConnectionProvider;

public class DatabaseProviderImpl extends SqliteConnectionProvider implements DatabaseProvider {

    @Override
    public Crypto getCrypto() {
        return getCodec();
    }
}
