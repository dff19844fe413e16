/*
 * Connects one WebDAV storage account to a fixed provider and gives out its operator. login asks
 * authenticate for a username and password for this storage type, then runs checkCredentials in
 * the background. That method builds a per-user endpoint and reports the result of connect to
 * authCompletionListener. authorizeRequest adds the stored credentials as Basic auth to every
 * request, and toString writes a JSON summary with the credentials masked.
 */
package com.zenrodor.java.cloud.providers.webdav.psmail;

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

public class PsmailAuthenticator extends AbstractWebDavAccount {

    /**
     * Passes nothing to the base class, unlike the JSON constructor below.
     */
    public PsmailAuthenticator() {
        // noop
    }

    /**
     * Jackson rebuilds a saved account through this private constructor, so the keys in the stored
     * JSON must match these property names.
     */
    @JsonCreator
    private PsmailAuthenticator(@JsonProperty("baseUrl") String baseUrl, @JsonProperty("username") String username, @JsonProperty("password") String password, @JsonProperty("certificateThumbprint") String certificateThumbprint) {
        super(baseUrl, username, password, certificateThumbprint);
    }

    @Override
    public CloudOperator getOperator() {
        // Built once on first use and reused after that, so all callers share one operator for
        // each account.
        if (operator == null) {
            operator = new PsmailOperator(this);
        }

        return operator;
    }

    @Override
    public void authorizeRequest(HttpRequest httpRequest) {
        // Takes the stored username and password again for every request it configures.
        httpRequest.setAuthentication(new AuthConfig(this.getUsername(), this.getPassword(), AuthType.BASIC));
    }

    @Override
    public void login(CancelToken cancelToken) {
        // The cancel token plays no part. runInBackground moves the check off the calling thread,
        // so the result comes only through the listener.
        this.authenticate(StorageType.PSMAIL, new ResultListener() {

            @Override
            public void onPairReceived(String username, String password) {
                PsmailAuthenticator.this.runInBackground(() -> PsmailAuthenticator.this.checkCredentials(username, password));
            }
        });
    }

    /**
     * The endpoint path contains the username. For "alice" it ends in "/cabinet/alice/", so an
     * empty username gives "/cabinet//". A false from connect is reported as an
     * InvalidInputException, and a NetworkException is passed through.
     */
    final void checkCredentials(String username, String password) {
        try {
            if (this.connect("https://mirror.psmail.net:443/cabinet/" + username + "/", username, password, null)) {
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
            authenticatorMap.put("storageType", StorageType.PSMAIL.toString());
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
