package com.zenrodor.java.egnyte;

import com.zenrodor.java.cloud.ServiceLocator;
import com.zenrodor.java.callbacks.InputFieldCallback;
import com.zenrodor.java.callbacks.RedirectUriListener;
import com.zenrodor.java.storage.exception.InvalidInputException;
import com.zenrodor.java.storage.model.StorageType;
import com.zenrodor.java.cloud.provider.AbstractProvider;
import com.zenrodor.java.cloud.provider.CloudProvider;
import com.zenrodor.java.error.CancellationToken;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.serialization.ParserException;
import com.zenrodor.java.serialization.Parsers;
import com.zenrodor.java.network.CertificateUtils;
import com.zenrodor.java.network.Request;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;

/**
 * Authenticator for the 'Egnyte' cloud storage service
 */
public class EgnyteAuthenticator extends AbstractProvider {

    // OAuth token url format, filled with the domain and the client identifier
    private static final String tokenUrlFormat = "https://%s.egnyte.com/puboauth/token?client_id=%s&redirect_uri=https://yourapp.com&mobile=1";

    // OAuth client identifier
    private static final String clientId = ServiceLocator.getRedirectUri();

    // current access token for the storage
    @JsonProperty("accessToken")
    private String accessToken;

    // current egnyte domain
    @JsonProperty("domain")
    private String domain;

    // cached operator instance
    @JsonIgnore
    private CloudProvider operator;

    /**
     * Initialization constructor
     */
    public EgnyteAuthenticator() {
        return;
    }

    /**
     * Serialization constructor
     *
     * @param accessToken the current access token for the storage
     * @param domain the current domain of the storage
     */
    @JsonCreator
    private EgnyteAuthenticator(@JsonProperty("accessToken") final String accessToken, @JsonProperty("domain") final String domain) {
        this.accessToken = accessToken;
        this.domain = domain;
    }

    /**
     * Used for serialization compatibility
     *
     * @param accessToken the current access token for the storage
     *
     */
    @Deprecated
    public void setAccessToken(final String accessToken) {
        this.accessToken = accessToken;
    }

    /**
     * Used for serialization compatibility
     *
     * @param domain the current domain of the storage
     *
     */
    @Deprecated
    public void setDomain(final String domain) {
        this.domain = domain;
    }

    @Override
    public CloudProvider getProvider() {
        if (this.operator == null) {
            this.operator = new EgnyteStorageOperator(this, this.domain);
        }

        return this.operator;
    }

    @Override
    public void initialize(final CancellationToken cancellationToken) {
        // ask for the domain
        this.requestInput(StorageType.EGNYTE, new InputFieldCallback() {
            @Override
            public void onUrlReceived(final String result) {
                // continue with the entered domain
                EgnyteAuthenticator.this.onRedirectUrl(result);
            }
        });
    }

    @Override
    public void authenticate(final Request request) {
        request.addHeader("Authorization", new StringBuilder("Bearer ").append(this.accessToken).toString());
    }

    @Override
    public void refreshAuth(final CancellationToken cancellationToken) {
        // get auth result
        final String url = String.format(EgnyteAuthenticator.tokenUrlFormat, this.domain, EgnyteAuthenticator.clientId);
        this.openAuthorizationUrl(StorageType.EGNYTE, url, new RedirectUriListener() {
            @Override
            public boolean isAllowed(final String result) {
                return EgnyteAuthenticator.this.isAuthResult(result);
            }

            @Override
            public void apply(final String result) {
                // handle result
                EgnyteAuthenticator.this.handleAuthResult(result);
            }
        });
    }

    final void onRedirectUrl(final String url) {
        // set domain
        this.domain = url.replace(" ", "").replace("https://", "").replace("http://", "").replace(".egnyte.com/", "").replace(".egnyte.com", "");

        // get auth result
        final String authorizationUrl = String.format(EgnyteAuthenticator.tokenUrlFormat, this.domain, EgnyteAuthenticator.clientId);
        this.openAuthorizationUrl(StorageType.EGNYTE, authorizationUrl, new RedirectUriListener() {
            @Override
            public boolean isAllowed(final String result) {
                return EgnyteAuthenticator.this.isAuthResult(result);
            }

            @Override
            public void apply(final String result) {
                EgnyteAuthenticator.this.runAsync(new Runnable() {
                    @Override
                    public void run() {
                        // handle result
                        EgnyteAuthenticator.this.handleAuthResult(result);
                    }
                });
            }
        });
    }

    /**
     * Checks if the specified url is a valid authentication result
     *
     * @param url the url to be checked
     *
     * @return true if the url is a authentication result, else false
     */
    final boolean isAuthResult(final String url) {
        final Map<String, String> params = CertificateUtils.parseQuery(url);
        return params.containsKey("access_token") || params.containsKey("error");
    }

    /**
     * Handles an authentication result from the specified url
     *
     * @param url the url to be handled
     */
    final void handleAuthResult(final String url) {
        // parse url
        final Map<String, String> params = CertificateUtils.parseQuery(url);

        // set token and notify success, else notify invalid response
        if (params.containsKey("access_token")) {
            this.accessToken = params.get("access_token");
            this.listener.onAuthenticationSuccess();
        } else if (params.containsKey("error")) {
            this.listener.onAuthenticationError(new InvalidInputException("error parameter found"));
        }
    }

    @Override
    public String toString() {
        try {
            final Map<String, Object> data = new HashMap<>();
            data.put("storageType", StorageType.EGNYTE.toString());
            data.put("accessToken", Logger.obfuscate(this.accessToken));
            data.put("domain", this.domain);
            return Parsers.json.write(data);
        } catch (final ParserException e) {
            return super.toString();
        }
    }

}
