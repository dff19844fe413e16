/*
 * Authenticates against a fixed hosted WebDAV endpoint with a plain username and password. login
 * asks for the pair, and loginWithCredentials runs in the background. It calls connect on the
 * constant URL with no certificate thumbprint and reports success or failure to
 * authCompletionListener. Requests use basic authentication. getOperator builds one CubbyOperator
 * and caches it, and toString gives a JSON summary.
 */
package com.zenrodor.java.storage.cloud.webdav.cubby;

import com.zenrodor.java.api.errors.InvalidInputException;
import com.zenrodor.java.auth.callback.ResultListener;
import com.zenrodor.java.authenticator.CloudOperator;
import com.zenrodor.java.common.json.JsonException;
import com.zenrodor.java.common.json.JsonMapper;
import com.zenrodor.java.cloud.webdav.WebDavProvider;
import com.zenrodor.java.storage.model.StorageType;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.network.exception.NetworkException;
import com.zenrodor.java.network.request.AuthConfig;
import com.zenrodor.java.network.request.AuthType;
import com.zenrodor.java.network.request.HttpRequest;
import com.zenrodor.java.task.CancelToken;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;

public class CubbyStorage extends WebDavProvider {


    /**
     * creates a new Cubby authenticator instance
     */
    public CubbyStorage() {

    }

    /**
     * creates a new Cubby authenticator instance
     *
     * @param baseUrl
     * @param username
     * @param password
     * @param certificateThumbprint
     */
    @JsonCreator
    private CubbyStorage(@JsonProperty("baseUrl") String baseUrl, @JsonProperty("username") String username, @JsonProperty("password") String password, @JsonProperty("certificateThumbprint") String certificateThumbprint) {
        // Jackson restore path; the stored values go straight to WebDavProvider.
        super(baseUrl, username, password, certificateThumbprint);
    }

    @Override
    public CloudOperator getOperator() {
        // Built on first use and cached, so later calls return the same CubbyOperator.
        if (operator == null) {
            operator = new CubbyOperator(this);
        }
        return operator;
    }


    @Override
    public void authorizeRequest(HttpRequest request) {
        // The basic scheme is fixed here, unlike the digest scheme used by the subdomain-based
        // provider.
        request.setAuthentication(new AuthConfig(getUsername(), getPassword(), AuthType.BASIC));
    }

    @Override
    public void login(CancelToken token) {
        requestCredentials(StorageType.CUBBY, new ResultListener() {

            @Override
            public void onPairReceived(String username, String password) {
                // The received pair is used as is, username first, and handed to a background
                // task.
                runInBackground(() -> loginWithCredentials(username, password));
            }
        });
    }

    /**
     * The base URL is a constant, so the stored baseUrl plays no part in login. Any
     * NetworkException, certificate errors included, is reported as a failure with no trust
     * prompt.
     */
    final void loginWithCredentials(String username, String password) {
        try {
            if (connect("https://webdav.cubby.com:443", username, password, null)) {
                authCompletionListener.onAuthenticationSuccess();
            } else {
                authCompletionListener.onAuthenticationFailed(new InvalidInputException("input check failed"));
            }
        } catch (NetworkException e) {
            authCompletionListener.onAuthenticationFailed(e);
        }
    }

    @Override
    public String toString() {
        try {
            Map<String, String> values = new HashMap<>();
            values.put("storageType", StorageType.CUBBY.toString());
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
