/*
 * Account for a WebDAV service reached at one fixed endpoint with HTTP basic authentication. Login
 * collects a username and password through the inherited authenticate flow, then on the UI thread
 * probes the endpoint with connect and reports the outcome to the inherited completion listener.
 * The account lazily creates one operator, which holds a reference back to it, and every outgoing
 * request gets basic credentials from the stored username and password. Its string form is JSON
 * with both credentials passed through Logger.redact.
 */
package com.zenrodor.java.f.e.p.smartdrive;

import com.zenrodor.java.task.CancelToken;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.common.json.JsonException;
import com.zenrodor.java.common.json.JsonMapper;
import com.zenrodor.java.cloud.webdav.WebDavProvider;
import com.zenrodor.java.authenticator.CloudOperator;
import com.zenrodor.java.storage.model.StorageType;
import com.zenrodor.java.storage.exception.InvalidInputException;
import com.zenrodor.java.storage.listener.ResultListener;
import com.zenrodor.java.network.exception.NetworkException;
import com.zenrodor.java.network.request.AuthConfig;
import com.zenrodor.java.network.request.AuthType;
import com.zenrodor.java.network.request.HttpRequest;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;

/**
 * provider for smartdrive accounts
 */
public class SmartdriveAccount extends WebDavProvider {

    /**
     * constructor
     */
    public SmartdriveAccount() {
    }

    /**
     * constructor
     *
     * @param baseUrl                the base url of the WebDAV endpoint to use for this account
     * @param username               the username of the account
     * @param password               the password of the account
     * @param certificateThumbprint  the certificate thumbprint of the account
     */
    @JsonCreator
    private SmartdriveAccount(@JsonProperty("baseUrl") String baseUrl, @JsonProperty("username") String username, @JsonProperty("password") String password, @JsonProperty("certificateThumbprint") String certificateThumbprint) {
        // Jackson calls this private constructor when restoring an account and passes all four
        // stored values straight to the WebDAV base class.
        super(baseUrl, username, password, certificateThumbprint);
    }

    @Override
    public CloudOperator getOperator() {
        // Created on first use and cached in the inherited field, so later calls return the same
        // operator bound to this account.
        if (this.operator == null) {
            this.operator = new SmartdriveOperator(this);
        }
        return this.operator;
    }

    @Override
    public void authorizeRequest(HttpRequest request) {
        // Credentials are read at each call, so the current username and password are the ones
        // attached to the request.
        request.setAuthConfig(new AuthConfig(this.getUsername(), this.getPassword(), AuthType.BASIC));
    }

    @Override
    public void login(CancelToken cancelToken) {
        this.authenticate(StorageType.SMARTDRIVE, new ResultListener() {

            @Override
            public void onResult(final String username, final String password) {
                // The connect check runs inside runOnUiThread rather than on the thread that
                // delivered the result.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        verifyCredentials(username, password);
                    }

                });
            }

        });
    }

    /**
     * connects with the entered credentials and reports the outcome to the completion listener
     */
    final void verifyCredentials(String username, String password) {
        try {
            // A true result reports success; false is reported as an InvalidInputException
            // failure, and a NetworkException goes to the listener as the failure cause instead of
            // being thrown to the caller.
            if (connect("https://webdav.smartdrive.web.de:443", username, password, null)) {
                this.authCompletionListener.onAuthenticationSuccess();
            } else {
                this.authCompletionListener.onAuthenticationFailure(new InvalidInputException("input check failed"));
            }
        } catch (NetworkException e) {
            this.authCompletionListener.onAuthenticationFailure(e);
        }
    }

    @Override
    public String toString() {
        try {
            Map<String, String> map = new HashMap<>();
            map.put("storageType", StorageType.SMARTDRIVE.toString());
            // Username and password go through Logger.redact; base URL and thumbprint are written
            // as they are.
            map.put("username", Logger.redact(this.getUsername()));
            map.put("password", Logger.redact(this.getPassword()));
            map.put("baseUrl", this.getBaseUrl());
            map.put("certificateThumbprint", this.getCertificateThumbprint());

            return JsonMapper.JsonSerializer.serialize(map);
        } catch (JsonException e) {
            // If serialization fails, the inherited toString is returned instead of an exception.
            return super.toString();
        }
    }

}
