/*
 * Holds a CloudMe WebDAV account and drives its sign-in. initialize asks for a username and
 * password and hands the login to runAsync. loginWithCredentials builds the account URL from the
 * username, connects with the pinned certificate thumbprint and reports the result to the
 * listener. authenticate then adds Digest credentials to requests, getProvider lends the lazily
 * built CloudMeOperator, and toString writes the account as JSON.
 */
package com.zenrodor.java.f.e.n.cloudme;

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

public class CloudMeStorage extends WebDavAccount {

    // certificate thumbprint expected from the CloudMe WebDAV server
    private static final String defaultCertificateThumbprint = "7820690358A6D0DADCAFA88DD465CAACDAA08307";

    public CloudMeStorage() {
        super();
    }

    /**
     * Jackson restores a saved account from these four JSON properties; being private, only
     * Jackson's reflection and this class can call it.
     */
    @JsonCreator
    private CloudMeStorage(
            @JsonProperty("baseUrl") String baseUrl,
            @JsonProperty("username") String username,
            @JsonProperty("password") String password,
            @JsonProperty("certificateThumbprint") String certificateThumbPrint) {
        super(baseUrl, username, password, certificateThumbPrint);
    }


    @Override
    public CloudProvider getProvider() {
        // The operator is built on the first call, and the same instance is returned afterwards
        // for as long as the field stays non-null.
        if (operator == null) {
            operator = new CloudMeOperator(this);
        }

        return operator;
    }

    @Override
    public void authenticate(Request request) {
        // Attaches the stored username and password to the given request using Digest
        // authentication.
        request.setCredentials(new Credentials(getUsername(), getPassword(), AuthType.DIGEST));
    }

    @Override
    public void initialize(CancellationToken cancellationToken) {
        requestCredentials(StorageType.CLOUDME, new UserPasswordCallback() {
            @Override
            public void onCredentials(String username, String password) {
                // The login is passed to runAsync rather than run inside the credentials callback,
                // because connect makes network calls.
                runAsync(new Runnable() {
                    @Override
                    public void run() {
                        loginWithCredentials(username, password);
                    }
                });
            }
        });
    }

    public void loginWithCredentials(String username, String password) {
        try {
            // The account URL is the fixed server root followed by the username, so a username of
            // "u1" gives a URL ending in "/u1".
            String baseUrl = "https://webdav.cloudme.com/" + username;
            // A false result from connect means the input was rejected, which is reported as an
            // InvalidInputException; a NetworkException is passed to the listener unchanged.
            if (connect(baseUrl, username, password, defaultCertificateThumbprint)) {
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
            map.put("storageType", StorageType.CLOUDME.toString());
            map.put("username", Logger.obfuscate(getUsername()));
            map.put("password", Logger.obfuscate(getPassword()));
            map.put("baseUrl", getBaseUrl());
            map.put("certificateThumbprint", getCertificateThumbprint());
            return Parsers.json.serialize(map);
        } catch (ParserException e) {
            // If JSON serialization fails, this falls back to the superclass toString instead of
            // throwing.
            return super.toString();
        }
    }
}
