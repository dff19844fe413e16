/*
 * Connects one WebDAV storage account to a fixed provider endpoint and gives out the operator that
 * does the file work. login passes this storage type to authenticate with a listener. The username
 * and password it receives go to checkCredentials on a background thread, which tries connect and
 * tells authCompletionListener the result. authorizeRequest then attaches the stored credentials as
 * Basic auth to each request, and toString gives a JSON summary for logs.
 */
package com.zenrodor.java.cloud.providers.webdav.nutstore;

import com.zenrodor.java.authenticator.CloudOperator;
import com.zenrodor.java.auth.callback.ResultListener;
import com.zenrodor.java.api.errors.InvalidInputException;
import com.zenrodor.java.cloud.webdav.AbstractWebDavAccount;
import com.zenrodor.java.storage.model.StorageType;
import com.zenrodor.java.common.json.JsonException;
import com.zenrodor.java.common.json.JsonMapper;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.task.CancelToken;
import com.zenrodor.java.network.exception.NetworkException;
import com.zenrodor.java.network.request.AuthConfig;
import com.zenrodor.java.network.request.AuthType;
import com.zenrodor.java.network.request.HttpRequest;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;

public class NutstoreAuthenticator extends AbstractWebDavAccount {

    /**
     * Creates an account with nothing passed to the base class, unlike the JSON constructor below.
     */
    public NutstoreAuthenticator() {
    }

    /**
     * Jackson calls this private constructor when it deserializes a saved account, and it fills it
     * from the four named properties.
     */
    @JsonCreator
    private NutstoreAuthenticator(@JsonProperty("baseUrl") String baseUrl, @JsonProperty("username") String username, @JsonProperty("password") String password, @JsonProperty("certificateThumbprint") String certificateThumbprint) {
        super(baseUrl, username, password, certificateThumbprint);
    }

    @Override
    public CloudOperator getOperator() {
        // The operator is created lazily and cached in the inherited field, so later calls return
        // the same instance.
        if (operator == null) {
            operator = new NutstoreOperator(this);
        }

        return operator;
    }

    @Override
    public void authorizeRequest(HttpRequest httpRequest) {
        // Basic auth is built from whatever username and password are stored when each request is
        // configured.
        httpRequest.setAuthentication(new AuthConfig(this.getUsername(), this.getPassword(), AuthType.BASIC));
    }

    @Override
    public void login(CancelToken cancelToken) {
        // cancelToken is ignored. The method only sets up the callback, and the outcome arrives
        // later through authCompletionListener.
        this.authenticate(StorageType.NUTSTORE, new ResultListener() {

            @Override
            public void onPairReceived(String username, String password) {
                NutstoreAuthenticator.this.runInBackground(() -> NutstoreAuthenticator.this.checkCredentials(username, password));
            }
        });
    }

    /**
     * The endpoint is fixed and takes no part of the username. A false from connect becomes an
     * InvalidInputException failure, and a NetworkException is passed on unchanged.
     */
    final void checkCredentials(String username, String password) {
        try {
            if (this.connect("https://dav.jianguoyun.com/dav/", username, password, null)) {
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
            Map<String, String> authenticatorMap;

            authenticatorMap = new HashMap<>();
            authenticatorMap.put("storageType", StorageType.NUTSTORE.toString());
            authenticatorMap.put("username", Logger.obfuscate(this.getUsername()));
            authenticatorMap.put("password", Logger.obfuscate(this.getPassword()));
            authenticatorMap.put("baseUrl", this.getBaseUrl());
            authenticatorMap.put("certificateThumbprint", this.getCertificateThumbprint());

            return JsonMapper.INSTANCE.serialize(authenticatorMap);
        } catch (JsonException e) {
            return super.toString();
        }
    }
}
