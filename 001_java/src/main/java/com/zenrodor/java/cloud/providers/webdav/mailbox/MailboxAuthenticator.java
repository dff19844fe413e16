/*
 * Connects one WebDAV storage account to a fixed provider endpoint, checks its credentials and
 * gives out the operator used for file work. login asks authenticate for a username and password
 * for this storage type. When the pair arrives, checkCredentials runs in the background and calls
 * connect against the fixed endpoint. The result is reported through authCompletionListener
 * instead of being returned. Every later request gets Basic auth from the stored fields through
 * authorizeRequest, and toString gives a JSON summary for logs.
 */
package com.zenrodor.java.cloud.providers.webdav.mailbox;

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

public class MailboxAuthenticator extends AbstractWebDavAccount {

    /**
     * Passes nothing to the base class, unlike the JSON constructor below.
     */
    public MailboxAuthenticator() {
        // noop
    }

    /**
     * Jackson uses this private constructor to rebuild a saved account, so the property names must
     * match the keys in the stored JSON.
     */
    @JsonCreator
    private MailboxAuthenticator(@JsonProperty("baseUrl") String baseUrl, @JsonProperty("username") String username, @JsonProperty("password") String password, @JsonProperty("certificateThumbprint") String certificateThumbprint) {
        super(baseUrl, username, password, certificateThumbprint);
    }

    @Override
    public CloudOperator getOperator() {
        // The operator is built on the first call and that same instance is returned after that,
        // so all callers share one operator for each account.
        if (operator == null) {
            operator = new MailboxOperator(this);
        }

        return operator;
    }

    @Override
    public void authorizeRequest(HttpRequest httpRequest) {
        // Reads the stored username and password on each call, so a change to them affects the
        // next configured request.
        httpRequest.setAuthentication(new AuthConfig(this.getUsername(), this.getPassword(), AuthType.BASIC));
    }

    @Override
    public void login(CancelToken cancelToken) {
        // The cancel token is not used here. The check runs on another thread through
        // runInBackground, so login returns before any success or failure is reported.
        this.authenticate(StorageType.MAILBOX, new ResultListener() {

            @Override
            public void onPairReceived(String username, String password) {
                MailboxAuthenticator.this.runInBackground(() -> MailboxAuthenticator.this.checkCredentials(username, password));
            }
        });
    }

    /**
     * Tests the pair that was just received, not the stored fields. A false result from connect
     * becomes an InvalidInputException failure, and a NetworkException goes to the listener
     * unchanged.
     */
    final void checkCredentials(String username, String password) {
        try {
            if (this.connect("https://dav.mailbox.org:443/servlet/webdav.infostore", username, password, null)) {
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
            authenticatorMap.put("storageType", StorageType.MAILBOX.toString());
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
