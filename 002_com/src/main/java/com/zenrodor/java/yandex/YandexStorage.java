/*
 * Connects a user's Yandex WebDAV account. initialize asks for a username and password, then
 * validateCredentials runs through execute and connects to the fixed Yandex WebDAV address. It
 * reports success or failure through authenticationListener, which must be set before initialize.
 * Each later request is signed with HTTP Basic credentials taken from the stored username and
 * password. The provider object is created on first use and then reused. toString builds a JSON
 * view of the account, falling back to the inherited string if serialisation fails.
 */
package com.zenrodor.java.yandex;

import com.zenrodor.java.error.CancellationToken;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.serialization.ParserException;
import com.zenrodor.java.serialization.Parsers;
import com.zenrodor.java.network.request.AuthType;
import com.zenrodor.java.network.Credentials;
import com.zenrodor.java.network.Request;
import com.zenrodor.java.network.exception.NetworkException;
import com.zenrodor.java.callbacks.UserPasswordCallback;
import com.zenrodor.java.storage.exception.InvalidInputException;
import com.zenrodor.java.storage.model.StorageType;
import com.zenrodor.java.cloud.provider.CloudProvider;
import com.zenrodor.java.f.e.webdav.WebDavAccount;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;

public class YandexStorage extends WebDavAccount {

    /**
     * Builds an account with no stored URL or credentials, to be filled in through initialize.
     */
    public YandexStorage() {
    }

    /**
     * Used by Jackson to restore a saved account from the baseUrl, username, password and
     * certificateThumbprint properties.
     */
    @JsonCreator
    private YandexStorage(@JsonProperty("baseUrl") String url, @JsonProperty("username") String username, @JsonProperty("password") String password, @JsonProperty("certificateThumbprint") String certificateThumbprint) {
        super(url, username, password, certificateThumbprint);
    }

    @Override
    public CloudProvider getProvider() {
        // Lazy creation: the first call builds the operator, and every later call returns that
        // same instance.
        if (this.operator == null) {
            this.operator = new YandexOperator(this);
        }
        return this.operator;
    }

    @Override
    public void authenticate(Request request) {
        // Uses whatever username and password are currently stored, so a request made before a
        // successful connect carries null or stale values.
        request.setCredentials(new Credentials(this.getUsername(), this.getPassword(), AuthType.BASIC));
    }

    @Override
    public void initialize(CancellationToken cancellationToken) {
        // cancellationToken is not consulted; validation starts only when the credentials callback
        // fires.
        this.requestCredentials(StorageType.YANDEX, new UserPasswordCallback() {
            @Override
            public void onCredentials(final String username, final String password) {
                // Validation is handed to execute and is not run inside the credentials callback.
                YandexStorage.this.execute(new Runnable() {
                    @Override
                    public void run() {
                        YandexStorage.this.validateCredentials(username, password);
                    }
                });
            }
        });
    }

    /**
     * Tries the given credentials against the fixed Yandex endpoint on port 443. The fourth
     * argument, null, passes no certificate thumbprint. A true result reports success; a false
     * result reports an InvalidInputException.
     */
    final void validateCredentials(String username, String password) {
        try {
            if (this.connect("https://webdav.yandex.com:443", username, password, null)) {
                this.authenticationListener.onAuthenticationSuccess();
            } else {
                this.authenticationListener.onAuthenticationError(new InvalidInputException("input check failed"));
            }
        } catch (NetworkException e) {
            // Network failures go to the same listener method as rejected credentials, so callers
            // tell them apart by exception type.
            this.authenticationListener.onAuthenticationError(e);
        }
    }

    @Override
    public String toString() {
        try {
            Map<String, String> mapRepresentation = new HashMap<String, String>();
            mapRepresentation.put("storageType", StorageType.YANDEX.toString());
            mapRepresentation.put("username", Logger.obfuscate(this.getUsername()));
            mapRepresentation.put("password", Logger.obfuscate(this.getPassword()));
            mapRepresentation.put("baseUrl", this.getBaseUrl());
            mapRepresentation.put("certificateThumbprint", this.getCertificateThumbprint());
            return Parsers.json.serialize(mapRepresentation);
        } catch (ParserException e) {
            // A ParserException falls back to the inherited string.
            return super.toString();
        }
    }
}
