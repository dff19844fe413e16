/*
 * holds the credentials for a Livedrive WebDAV account and drives its login. initialize asks the
 * user for a username and password, and the callback hands the check to runAsync.
 * verifyCredentials connects to the fixed URL and tells the listener whether it worked. After
 * setup, authenticate attaches the stored credentials to each request as basic auth, and
 * getProvider builds a single LivedriveOperator bound to this account. toString produces a JSON
 * summary for logs.
 */
package com.zenrodor.java.f.e.n.livedrive;

import com.zenrodor.java.error.CancellationToken;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.serialization.ParserException;
import com.zenrodor.java.serialization.Parsers;
import com.zenrodor.java.network.request.AuthType;
import com.zenrodor.java.network.Credentials;
import com.zenrodor.java.network.Request;
import com.zenrodor.java.network.exception.NetworkException;
import com.zenrodor.java.callbacks.UserPasswordCallback;
import com.zenrodor.java.f.e.webdav.WebDavAccount;
import com.zenrodor.java.storage.exception.InvalidInputException;
import com.zenrodor.java.storage.model.StorageType;
import com.zenrodor.java.cloud.provider.CloudProvider;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;

/**
 * implements access to Livedrive storage
 */
public class LivedriveStorage extends WebDavAccount {

    /* data model constructors */

    /**
     * constructor for data model object instantiation
     */
    public LivedriveStorage() {
    }

    /**
     * used by Jackson when a saved account is read back; the four JSON properties go unchanged to
     * the WebDAV base constructor.
     */
    @JsonCreator
    private LivedriveStorage(@JsonProperty(value = "baseUrl") String baseUrl,
                                        @JsonProperty(value = "username") String username,
                                        @JsonProperty(value = "password") String password,
                                        @JsonProperty(value = "certificateThumbprint") String certificateThumbprint) {
        super(baseUrl, username, password, certificateThumbprint);
    }

    /* standard overridden methods */

    @Override
    public CloudProvider getProvider() {
        // the operator is created on the first call and cached in the inherited field, so every
        // later call returns that same instance.
        if (this.operator == null) {
            this.operator = new LivedriveOperator(this);
        }

        return this.operator;
    }

    @Override
    public void authenticate(Request request) {
        // basic auth is built from the username and password the account holds when the request is
        // sent.
        request.setCredentials(new Credentials(this.getUsername(), this.getPassword(), AuthType.BASIC));
    }

    @Override
    public void initialize(CancellationToken cancellationToken) {
        this.requestCredentials(StorageType.LIVEDRIVE, new UserPasswordCallback() {
            @Override
            public void onCredentials(String username, String password) {
                // connecting is network work, so the check is passed to runAsync rather than run
                // inside the credential callback.
                runAsync(new Runnable() {
                    @Override
                    public void run() {
                        verifyCredentials(username, password);
                    }
                });
            }
        });
    }

    /**
     * verifies entered credentials and notifies listener
     * @param username storage username
     * @param password storage password
     */
    /* package-private */ final void verifyCredentials(String username, String password) {
        try {
            // a null thumbprint means no custom certificate is given; a false result becomes an
            // InvalidInputException for the listener, while a NetworkException is handed to the
            // listener as it is.
            if (this.connect(LivedriveStorage.URL, username, password, null)) {
                this.listener.onAuthenticationSuccess();
            } else {
                this.listener.onAuthenticationFailed(new InvalidInputException("input check failed"));
            }
        } catch (NetworkException e) {
            this.listener.onAuthenticationFailed(e);
        }
    }

    /* class overridden methods */

    @Override
    public String toString() {
        try {
            Map<String, Object> map = new HashMap<>();
            map.put("storageType", StorageType.LIVEDRIVE.toString());
            // username and password pass through the Logger helper instead of being put in raw;
            // base URL and thumbprint go in as they are.
            map.put("username", Logger.obfuscate(this.getUsername()));
            map.put("password", Logger.obfuscate(this.getPassword()));
            map.put("baseUrl", this.getBaseUrl());
            map.put("certificateThumbprint", this.getCertificateThumbprint());

            return Parsers.json.serialize(map);
        } catch (ParserException e) {
            // if serialization throws ParserException, the inherited toString is returned instead.
            return super.toString();
        }
    }

    /* constants */

    public static final String URL = "https://webdav.livedrive.com";

}
