/*
 * Supplies the client credentials (client id and secret) that the account server expects, for
 * both parts' cache providers. They are read from the system properties zenrodor.client.id and
 * zenrodor.client.secret; without them the development credentials are used.
 */
package com.zenrodor.java.ui.util.platform;

import com.zenrodor.java.common.util.Pair;

public class CacheProviderImpl implements com.zenrodor.java.c.e.cache.CacheProvider, com.zenrodor.java.server.CacheProvider {
    private static final String CLIENT_ID_PROPERTY = "zenrodor.client.id";
    private static final String CLIENT_SECRET_PROPERTY = "zenrodor.client.secret";
    private static final String DEVELOPMENT_CLIENT_ID = "clientId";
    private static final String DEVELOPMENT_CLIENT_SECRET = "clientSecret";

    @Override
    public Pair<String, String> getCache() {
        return new Pair<>(System.getProperty(CLIENT_ID_PROPERTY, DEVELOPMENT_CLIENT_ID),
                System.getProperty(CLIENT_SECRET_PROPERTY, DEVELOPMENT_CLIENT_SECRET));
    }
}
