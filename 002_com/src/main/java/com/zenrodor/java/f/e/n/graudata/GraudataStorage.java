/*
 * holds the credentials for a GrauData WebDAV server whose address the user enters, and drives a
 * login that can include accepting the server's certificate. initialize asks for the URL, username
 * and password, then verifyCredentials runs through runAsync. If the connection fails with a
 * RequestException, the user is asked whether to trust the certificate. verifyCustomCertificate
 * then acts on that answer, and on a one-time trust it retries with the certificate's thumbprint.
 * authenticate adds basic auth to requests, getProvider builds one GraudataOperator, and toString
 * gives a JSON summary.
 */
package com.zenrodor.java.f.e.n.graudata;

import com.zenrodor.java.error.CancellationToken;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.serialization.ParserException;
import com.zenrodor.java.serialization.Parsers;
import com.zenrodor.java.network.request.AuthType;
import com.zenrodor.java.network.Credentials;
import com.zenrodor.java.network.Request;
import com.zenrodor.java.network.exception.NetworkException;
import com.zenrodor.java.network.exception.RequestException;
import com.zenrodor.java.callbacks.CustomCertificateCallback;
import com.zenrodor.java.callbacks.ServerUserPasswordCallback;
import com.zenrodor.java.f.e.webdav.WebDavAccount;
import com.zenrodor.java.storage.exception.InvalidInputException;
import com.zenrodor.java.storage.model.StorageType;
import com.zenrodor.java.cloud.provider.CloudProvider;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;

/**
 * implements access to GrauData storage
 */
public class GraudataStorage extends WebDavAccount {

    /* data model constructors */

    /**
     * constructor for data model object instantiation
     */
    public GraudataStorage() {
    }

    /**
     * used by Jackson to restore a saved account; the four JSON properties go unchanged to the
     * WebDAV base constructor.
     */
    @JsonCreator
    private GraudataStorage(@JsonProperty(value = "baseUrl") String baseUrl,
                            @JsonProperty(value = "username") String username,
                            @JsonProperty(value = "password") String password,
                            @JsonProperty(value = "certificateThumbprint") String certificateThumbprint) {
        super(baseUrl, username, password, certificateThumbprint);
    }

    /* standard overridden methods */

    @Override
    public CloudProvider getProvider() {
        // the operator is created on first call and cached in the inherited field, so later calls
        // share one instance.
        if (this.operator == null) {
            this.operator = new GraudataOperator(this);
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
        // this provider has no fixed URL, so the callback also delivers the server base URL
        // entered by the user.
        this.requestServerCredentials(StorageType.GRAUDATA, new ServerUserPasswordCallback() {
            @Override
            public void onCredentials(String baseUrl, String username, String password) {
                runAsync(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            verifyCredentials(baseUrl, username, password);
                        } catch (RequestException e) {
                            // the exception is kept in a final local so the nested callbacks below
                            // can refer to it.
                            final RequestException requestException = e;
                            requestCertificateDecision(StorageType.GRAUDATA, requestException.getParameters(), new CustomCertificateCallback() {

                                @Override
                                public void onStateChanged(boolean trusted, boolean permanent) {
                                    // the trust decision arrives in a callback, and the retry may
                                    // connect over the network, so it is again passed to runAsync.
                                    runAsync(new Runnable() {

                                        @Override
                                        public void run() {
                                            verifyCustomCertificate(baseUrl, username, password, requestException.getParameters().getThumbprint(), trusted, permanent);
                                        }
                                    });
                                }
                            });
                        }
                    }
                });
            }
        });
    }

    /**
     * verifies entered credentials and notifies listener; request exceptions are passed on to the caller
     *
     * @param baseUrl  base url
     * @param username storage username
     * @param password storage password
     */
    private void verifyCredentials(String baseUrl, String username, String password) throws RequestException {
        try {
            // a null thumbprint means the first attempt is made without a custom certificate.
            if (this.connect(baseUrl, username, password, null)) {
                this.listener.onAuthenticationSuccess();
            } else {
                this.listener.onAuthenticationFailed(new InvalidInputException("input check failed"));
            }
        } catch (NetworkException e) {
            // only RequestException is rethrown, so that initialize can offer the certificate
            // prompt; any other NetworkException, or a false result from connect, ends as an
            // authentication failure on the listener.
            if (e instanceof RequestException) {
                throw (RequestException) e;
            } else {
                this.listener.onAuthenticationFailed(e);
            }
        }
    }

    /**
     * verifies if custom certificate got approved and attempts to log in if so
     *
     * @param baseUrl     base url
     * @param username    storage username
     * @param password    storage password
     * @param thumbprint  thumbprint of the custom certificate
     * @param trusted     flag if custom certificate is trusted
     * @param permanently flag if custom certificate is trusted permanently
     */
    /* package-private */ final void verifyCustomCertificate(String baseUrl, String username, String password,
                                                       String thumbprint, boolean trusted, boolean permanently) {
        try {
            // permanent trust only notifies the listener and makes no connection here. For
            // example, trusted=true with permanently=false connects with the thumbprint and
            // reports success if that works. trusted=false skips connect because &&
            // short-circuits, and so fails at once.
            if (permanently) {
                listener.onCertificatePermanentlyTrusted();
            } else if (trusted && connect(baseUrl, username, password, thumbprint)) {
                this.listener.onAuthenticationSuccess();
            } else {
                this.listener.onAuthenticationFailed(new InvalidInputException("custom certificate not accepted or input check failed"));
            }
        } catch (NetworkException e) {
            // a network error during the retry is reported to the listener, and no certificate
            // prompt is shown again.
            this.listener.onAuthenticationFailed(e);
        }
    }

    /* class overridden methods */

    @Override
    public String toString() {
        try {
            Map<String, Object> map = new HashMap<>();
            map.put("storageType", StorageType.GRAUDATA.toString());
            // username and password pass through the Logger helper instead of being put in raw;
            // base URL and thumbprint go in as they are.
            map.put("username", Logger.obfuscate(this.getUsername()));
            map.put("password", Logger.obfuscate(this.getPassword()));
            map.put("baseUrl", this.getBaseUrl());
            map.put("certificateThumbprint", this.getCertificateThumbprint());

            return Parsers.json.serialize(map);
        } catch (ParserException e) {
            // if JSON serialization throws ParserException, the inherited toString is returned
            // instead.
            return super.toString();
        }
    }
}
