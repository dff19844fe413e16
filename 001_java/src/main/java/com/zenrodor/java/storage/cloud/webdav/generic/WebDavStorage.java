/*
 * Authenticates against a WebDAV server whose address the user enters, and hands out one cached
 * WebDavOperator bound to this instance. login asks for a base URL and credentials, then checks
 * them on a background thread with no pinned certificate. If that attempt fails with a
 * CertificateException, the user is asked whether to trust the server certificate, and a second
 * attempt passes that certificate's thumbprint. Every path ends in a call on
 * authCompletionListener: success, failure or cancel. The Jackson creator restores a saved account
 * from its four stored fields, and toString gives a JSON summary.
 */
package com.zenrodor.java.storage.cloud.webdav.generic;

import com.zenrodor.java.api.errors.InvalidInputException;
import com.zenrodor.java.storage.callback.CertificateCallback;
import com.zenrodor.java.auth.callback.CredentialsCallback;
import com.zenrodor.java.authenticator.CloudOperator;
import com.zenrodor.java.common.json.JsonException;
import com.zenrodor.java.common.json.JsonMapper;
import com.zenrodor.java.cloud.webdav.WebDavProvider;
import com.zenrodor.java.storage.model.StorageType;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.network.errors.CertificateException;
import com.zenrodor.java.network.exception.NetworkException;
import com.zenrodor.java.network.request.AuthConfig;
import com.zenrodor.java.network.request.AuthType;
import com.zenrodor.java.network.request.HttpRequest;
import com.zenrodor.java.task.CancelToken;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;

/**
 * generic web dav authenticator implementation
 */
public class WebDavStorage extends WebDavProvider {

    /**
     * creates a new web dav authenticator instance
     */
    public WebDavStorage() {

    }

    /**
     * creates a new web dav authenticator instance
     *
     * @param baseUrl
     * @param username
     * @param password
     * @param certificateThumbprint
     */
    @JsonCreator
    private WebDavStorage(@JsonProperty("baseUrl") String baseUrl, @JsonProperty("username") String username, @JsonProperty("password") String password, @JsonProperty("certificateThumbprint") String certificateThumbprint) {
        // Used by Jackson when a saved account is restored; the four stored values go straight to
        // WebDavProvider.
        super(baseUrl, username, password, certificateThumbprint);
    }

    @Override
    public CloudOperator getOperator() {
        // The operator is built on first use and kept in the inherited field, so later calls
        // return the same WebDavOperator.
        if (operator == null) {
            operator = new WebDavOperator(this);
        }
        return operator;
    }

    @Override
    public void authorizeRequest(HttpRequest request) {
        // Credentials are attached with AuthType.UNDEFINED, whereas the two hosted providers in
        // this package fix DIGEST or BASIC.
        request.setAuthentication(new AuthConfig(getUsername(), getPassword(), AuthType.UNDEFINED));
    }

    @Override
    public void login(CancelToken token) {
        // The credentials prompt calls back with the entered URL and pair; network work is then
        // moved off that thread with runInBackground.
        requestServerCredentials(StorageType.WEBDAV, new CredentialsCallback() {

            @Override
            public void onCredentialsReceived(String baseUrl, String username, String password) {
                runInBackground(() -> {
                    try {
                        // The first attempt pins no certificate. Only a CertificateException
                        // escapes checkCredentials, because every other outcome is already
                        // reported there.
                        checkCredentials(baseUrl, username, password);
                    } catch (CertificateException certificateException) {
                        // the server certificate is not trusted yet, so the user decides whether to accept it
                        requestCertificateTrust(StorageType.WEBDAV, certificateException.getCertificate(), new CertificateCallback() {

                            @Override
                            public void onCertificateDecision(boolean acceptCert, boolean userCancelled) {
                                // The thumbprint of the certificate that failed is carried into
                                // the retry, so connect can accept exactly that certificate if the
                                // user agreed.
                                runInBackground(() -> completeAuthentication(baseUrl, username, password, certificateException.getCertificate().getThumbprint(), acceptCert, userCancelled));
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Returns normally after reporting success or failure, and rethrows only CertificateException
     * so login can start the trust prompt. Example: a wrong password that makes connect return
     * false yields onAuthenticationFailed with an InvalidInputException.
     */
    final void checkCredentials(String baseUrl, String username, String password) throws CertificateException {
        try {
            if (connect(baseUrl, username, password, null)) {
                authCompletionListener.onAuthenticationSuccess();
            } else {
                authCompletionListener.onAuthenticationFailed(new InvalidInputException("input check failed"));
            }
        } catch (NetworkException e) {
            if (e instanceof CertificateException) {
                throw (CertificateException) e;
            } else {
                authCompletionListener.onAuthenticationFailed(e);
            }
        }
    }

    /**
     * Second step, run after the trust prompt. A cancel wins over everything else. A declined
     * certificate fails without any network call, because && stops before connect. Any
     * NetworkException here, including a further certificate error, is reported as a failure and
     * does not prompt again.
     */
    final void completeAuthentication(String baseUrl, String username, String password, String thumbprint, boolean acceptCert, boolean userCancelled) {
        try {
            if (userCancelled) {
                authCompletionListener.onAuthenticationCancelled();
            } else {
                if (acceptCert && connect(baseUrl, username, password, thumbprint)) {
                    authCompletionListener.onAuthenticationSuccess();
                } else {
                    authCompletionListener.onAuthenticationFailed(new InvalidInputException("custom certificate not accepted or input check failed"));
                }
            }
        } catch (NetworkException e) {
            authCompletionListener.onAuthenticationFailed(e);
        }
    }

    @Override
    public String toString() {
        try {
            Map<String, String> values = new HashMap<>();
            values.put("storageType", StorageType.WEBDAV.toString());
            values.put("username", Logger.obfuscate(getUsername()));
            values.put("password", Logger.obfuscate(getPassword()));
            values.put("baseUrl", getBaseUrl());
            values.put("certificateThumbprint", getCertificateThumbprint());
            return JsonMapper.JsonSerializer.serialize(values);
        } catch (JsonException e) {
            return super.toString();
        }
    }
}
