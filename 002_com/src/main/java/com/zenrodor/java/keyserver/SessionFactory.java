/*
 * Creates and closes Session objects from login or server settings. The same ServerSettings
 * instance may be read and updated while a session is created.
 */
package com.zenrodor.java.keyserver;

import com.zenrodor.java.error.CancellationToken;
import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.core.LoginSettings;
import com.zenrodor.java.c.e.errors.ApiException;
import com.zenrodor.java.settings.ServerSettings;
import com.zenrodor.java.crypto.errors.CryptoException2;

public interface SessionFactory {
    Session createSession(LoginSettings settings, ServerSettings serverSettings, CancellationToken cancellationToken) throws CryptoException2, ApiException, CancelledException;

    Session createGuestSession(String localKeyFilePath, ServerSettings serverSettings, CancellationToken cancellationToken) throws ApiException, CancelledException;

    /**
     * Takes the session returned by either create method, so it must accept both local and remote
     * sessions.
     */
    void closeSession(Session session, CancellationToken cancellationToken) throws ApiException, CancelledException;
}
