/*
 * Holds a Cubby WebDAV account and signs it in. initialize asks for a username and password and
 * hands loginWithCredentials to runAsync. That method connects to a fixed server URL without a
 * thumbprint constant and reports success or error to the listener. authenticate then adds Basic
 * credentials to requests, getProvider lends a lazily created CubbyOperator, and toString writes
 * the account as JSON.
 */
package com.zenrodor.java.f.e.n.cubby;

import com.zenrodor.java.error.CancellationToken;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.serialization.ParserException;
import com.zenrodor.java.serialization.Parsers;
import com.zenrodor.java.network.request.AuthType;
import com.zenrodor.java.network.Credentials;
import com.zenrodor.java.network.Request;
import com.zenrodor.java.network.exception.NetworkException;
import com.zenrodor.java.cloud.provider.CloudProvider;
import com.zenrodor.java.callbacks.UserPasswordCallback;
import com.zenrodor.java.storage.exception.InvalidInputException;
import com.zenrodor.java.storage.model.StorageType;
import com.zenrodor.java.f.e.webdav.WebDavAccount;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;

public class CubbyStorage extends WebDavAccount {

    public CubbyStorage() {
        super();
    }

    @JsonCreator
    private CubbyStorage(
            @JsonProperty("baseUrl") String baseUrl,
            @JsonProperty("username") String username,
            @JsonProperty("password") String password,
            @JsonProperty("certificateThumbprint") String certificateThumbPrint) {
        super(baseUrl, username, password, certificateThumbPrint);
    }

    @Override
    public CloudProvider getProvider() {
        // The operator is created on the first call and reused for as long as the field stays set.
        if (operator == null) {
            operator = new CubbyOperator(this);
        }

        return operator;
    }

    @Override
    public void authenticate(Request request) {
        // Cubby requests use Basic authentication, unlike the Digest scheme of the CloudMe
        // account.
        request.setCredentials(new Credentials(getUsername(), getPassword(), AuthType.BASIC));
    }

    @Override
    public void initialize(CancellationToken cancellationToken) {
        requestCredentials(StorageType.CUBBY, new UserPasswordCallback() {
            @Override
            public void onCredentials(String username, String password) {
                // The login is deferred to runAsync so that the network connect does not run
                // inside the credentials callback.
                runAsync(new Runnable() {
                    @Override
                    public void run() {
                        loginWithCredentials(username, password);
                    }
                });
            }
        });
    }

    /**
     * This method is final and package-private. Unlike the CloudMe login, its URL does not depend
     * on the username and carries an explicit port.
     */
    final void loginWithCredentials(String username, String password) {
        try {
            String baseUrl = "https://webdav.cubby.com:443";
            // It passes null for the thumbprint rather than a constant. A false result from
            // connect becomes an InvalidInputException, and a NetworkException goes straight to
            // the listener.
            if (connect(baseUrl, username, password, null)) {
                listener.onAuthenticationSuccess();
            } else {
                listener.onAuthenticationError(new InvalidInputException("input check failed"));
            }
        } catch (NetworkException e) {
            listener.onAuthenticationError(e);
        }
    }

    @Override
    public String toString() {
        try {
            Map<String, Object> map = new HashMap<>();
            map.put("storageType", StorageType.CUBBY.toString());
            map.put("username", Logger.obfuscate(getUsername()));
            map.put("password", Logger.obfuscate(getPassword()));
            map.put("baseUrl", getBaseUrl());
            map.put("certificateThumbprint", getCertificateThumbprint());
            return Parsers.json.serialize(map);
        } catch (ParserException e) {
            return super.toString();
        }
    }
}
