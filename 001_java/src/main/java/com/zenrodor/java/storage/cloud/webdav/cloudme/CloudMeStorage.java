/*
 * Authenticates against one hosted WebDAV service whose URL is built from the user's subdomain.
 * login asks for a subdomain and password pair, and loginWithSubdomain runs in the background. It
 * builds the base URL and calls connect with no certificate thumbprint, then reports success or
 * failure to authCompletionListener. The subdomain also serves as the username. Requests use
 * digest authentication, and getOperator builds a CloudMeOperator once and keeps it.
 */
package com.zenrodor.java.storage.cloud.webdav.cloudme;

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

public class CloudMeStorage extends WebDavProvider {


    /**
     * creates a new CloudMe authenticator instance
     */
    public CloudMeStorage() {

    }

    /**
     * creates a new CloudMe authenticator instance
     *
     * @param baseUrl
     * @param username
     * @param password
     * @param certificateThumbprint
     */
    @JsonCreator
    private CloudMeStorage(@JsonProperty("baseUrl") String baseUrl, @JsonProperty("username") String username, @JsonProperty("password") String password, @JsonProperty("certificateThumbprint") String certificateThumbprint) {
        // Jackson restore path; the stored values go straight to WebDavProvider.
        super(baseUrl, username, password, certificateThumbprint);
    }

    @Override
    public CloudOperator getOperator() {
        // Built on first use and cached, so later calls return the same CloudMeOperator.
        if (operator == null) {
            operator = new CloudMeOperator(this);
        }
        return operator;
    }

    @Override
    public void authorizeRequest(HttpRequest request) {
        // The digest scheme is fixed for this host.
        request.setAuthentication(new AuthConfig(getUsername(), getPassword(), AuthType.DIGEST));
    }

    @Override
    public void login(CancelToken token) {
        requestCredentials(StorageType.CLOUDME, new ResultListener() {

            @Override
            public void onPairReceived(String subdomain, String password) {
                // The first value of the received pair is treated as a subdomain, not as a
                // free-form username.
                runInBackground(() -> loginWithSubdomain(subdomain, password));

            }
        });
    }

    /**
     * Example: the subdomain team gives the fixed host followed by /team as the base URL, with
     * team as the username. There is no certificate trust step here, so a certificate error is
     * reported as a failure like any other NetworkException.
     */
    public void loginWithSubdomain(String subdomain, String password) {
        try {
            if (connect("https://webdav.cloudme.com/" + subdomain, subdomain, password, null)) {
                authCompletionListener.onAuthenticationSuccess();
            } else {
                // When connect returns false, the result is reported as invalid input rather than
                // as a network error.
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
            values.put("storageType", StorageType.CLOUDME.toString());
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
