/*
 * Connects the generic WebDAV account to one fixed service. It attaches Basic credentials to each
 * request and checks a username and password by connecting to an HTTPS endpoint whose path is the
 * username. The result goes to the inherited listener. The matching operator is created lazily and
 * reused. The JSON constructor and toString both carry the four account fields: base URL,
 * username, password and certificate thumbprint.
 */
package com.zenrodor.java.f.e.n.storegate;

import com.zenrodor.java.error.CancellationToken;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.serialization.ParserException;
import com.zenrodor.java.serialization.Parsers;
import com.zenrodor.java.network.request.AuthType;
import com.zenrodor.java.network.Credentials;
import com.zenrodor.java.network.Request;
import com.zenrodor.java.network.exception.NetworkException;
import com.zenrodor.java.storage.exception.InvalidInputException;
import com.zenrodor.java.f.e.webdav.WebDavAccount;
import com.zenrodor.java.storage.model.StorageType;
import com.zenrodor.java.cloud.provider.CloudProvider;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;

public class StoregateAuthenticator extends WebDavAccount {

    public StoregateAuthenticator() {
        super();
    }

    /**
     * Jackson builds the account through this constructor from the four named JSON properties and
     * passes them unchanged to the base class; the public no-argument constructor leaves them to
     * the base default instead.
     */
    @JsonCreator
    private StoregateAuthenticator(@JsonProperty("baseUrl") String baseUrl,
                                 @JsonProperty("username") String username,
                                 @JsonProperty("password") String password,
                                 @JsonProperty("certificateThumbprint") String certificateThumbprint) {
        super(baseUrl, username, password, certificateThumbprint);
    }

    @Override
    public CloudProvider getProvider() {
        // The operator is created on the first call and cached in the inherited field, so later
        // calls return that same instance.
        if(this.operator == null) {
            this.operator = new StoregateOperator(this);
        }

        return this.operator;
    }

    @Override
    public void authenticate(Request request) {
        // Username and password are read at each call, so every request carries the values stored
        // at that moment.
        request.setCredentials(new Credentials(getUsername(), getPassword(), AuthType.BASIC));
    }

    @Override
    public void initialize(CancellationToken cancellationToken) {
        // The callback given to requestCredentials receives the entered pair and hands the check
        // to runAsync rather than running it inline.
        requestCredentials(StorageType.STOREGATE, (username, password) -> runAsync(() -> this.verifyCredentials(username, password)));
    }

    final void verifyCredentials(String username, String password) {
        try {
            // The username is appended straight after the slash with no trailing slash, so user1
            // gives a probe path of /user1. True reports success and false becomes an
            // InvalidInputException. A NetworkException is forwarded as it is, so each check ends
            // in one listener callback.
            if (connect("https://webdav1.storegate.com:443/" + username, username, password, null)) {
                listener.onAuthenticationSuccess();
            } else {
                listener.onError(new InvalidInputException("input check failed"));
            }
        } catch (NetworkException e) {
            listener.onError(e);
        }
    }

    @Override
    public String toString() {
        try {
            Map<String, Object> data = new HashMap<>();
            data.put("storageType", StorageType.STOREGATE.toString());
            data.put("username", Logger.obfuscate(getUsername()));
            data.put("password", Logger.obfuscate(getPassword()));
            data.put("baseUrl", getBaseUrl());
            data.put("certificateThumbprint", getCertificateThumbprint());
            return Parsers.json.toJson(data);
        } catch (ParserException e) {
            // A serialization failure falls back to the base class text, so toString never lets
            // ParserException escape.
            return super.toString();
        }
    }
}
