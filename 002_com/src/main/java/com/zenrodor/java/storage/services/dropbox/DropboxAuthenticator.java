package com.zenrodor.java.storage.services.dropbox;

import com.zenrodor.java.cloud.ServiceLocator;
import com.zenrodor.java.cloud.provider.AbstractProvider;
import com.zenrodor.java.cloud.provider.CloudProvider;
import com.zenrodor.java.error.CancellationToken;
import com.zenrodor.java.storage.exception.InvalidInputException;
import com.zenrodor.java.storages.implementation.onedrive2.model.TokenResponse;
import com.zenrodor.java.storage.auth.AuthCallback;
import com.zenrodor.java.callbacks.RedirectUriListener;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.network.CertificateUtils;
import com.zenrodor.java.network.HttpMethod;
import com.zenrodor.java.network.Request;
import com.zenrodor.java.network.UrlBuilder;
import com.zenrodor.java.network.content.FormContent;
import com.zenrodor.java.network.content.StringContent;
import com.zenrodor.java.serialization.ParserException;
import com.zenrodor.java.serialization.Parsers;
import com.zenrodor.java.storage.model.StorageType;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;

/**
 * authenticator handling the access to a dropbox account using oauth2
 */
public class DropboxAuthenticator extends AbstractProvider {

    static final String clientId = ServiceLocator.getTokenUrls().getItem1();
    private static final String clientSecret = ServiceLocator.getTokenUrls().getItem2();
    static final String redirectUri = ServiceLocator.getTokenUrls().getItem3();
    private static final String authorizeUrlTemplate = "https://www.dropbox.com/oauth2/authorize?response_type=code&client_id=%s&redirect_uri=%s&force_reapprove=true";

    /**
     * the access token sent with each request
     */
    @JsonProperty("accessToken")
    String accessToken;

    @JsonIgnore
    private CloudProvider operator;

    /**
     * builds the dropbox api url targeting the token endpoint
     * 
     * @return A {@code UrlBuilder} used to create the dropbox token url
     */
    private static UrlBuilder buildTokenUrl() {
        return UrlBuilder.create("https", "api.dropboxapi.com").addPathSegment("oauth2").addPathSegment("token");
    }

    /**
     * public parameterless default constructor
     */
    public DropboxAuthenticator() {
    }

    /**
     * internal parameterized constructor
     * 
     * @param accessToken
     *            The access token to insert
     */
    @JsonCreator
    private DropboxAuthenticator(@JsonProperty("accessToken") String accessToken) {
        this.accessToken = accessToken;
    }

    /**
     * returns the {@code CloudProvider} for operations on entries of a dropbox account
     * 
     * @return A {@code CloudProvider} instance for operations on entries of a dropbox account
     */
    @Override
    public CloudProvider getProvider() {
        if (operator == null) {
            operator = new DropboxProvider(this);
        }

        return operator;
    }

    /**
     * initializes the authenticator with oauth2 for a dropbox account
     * 
     * @param cancellationToken
     *            The {@code CancellationToken} (not used)
     */
    @Override
    public void initialize(final CancellationToken cancellationToken) {
        startAuthentication(StorageType.DROPBOX, new AuthCallback() {

            @Override
            public void onResult(Map<String, String> parameters, boolean cancelled) {
                // on cancel -> notify
                if (cancelled) {
                    authenticationListener.onAuthenticationCancelled();
                    return;
                }

                // on no prev. token -> get the access
                if (parameters == null) {
                    // build the dropbox url to send the user to the authorization page
                    String authorizeUrl = String.format(authorizeUrlTemplate, clientId, redirectUri);

                    // open the auth url and listen for the redirect
                    openAuthorizationUrl(StorageType.DROPBOX, authorizeUrl, new RedirectUriListener() {

                        @Override
                        public boolean isAllowed(String url) {
                            return DropboxAuthenticator.this.isAuthRedirect(url);
                        }

                        @Override
                        public void apply(final String url) {
                            runAsync(new Runnable() {

                                @Override
                                public void run() {
                                    DropboxAuthenticator.this.handleAuthRedirect(url);
                                }
                            });
                        }
                    });
                } else {
                    // get the access token from the parameters and proceed with "success"
                    accessToken = parameters.get("accessToken");
                    runAsync(new Runnable() {

                        @Override
                        public void run() {
                            if (accessToken == null) {
                                authenticationListener.onAuthenticationError(new InvalidInputException("access token is null"));
                            } else {
                                authenticationListener.onAuthenticationSuccess();
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * inserts the access token into each request sent to this account
     * 
     * @param request
     *            The {@code Request} the access token will be inserted into
     */
    @Override
    public void authenticate(Request request) {
        request.addHeader("Authorization", "Bearer " + accessToken);
    }

    /**
     * calls initialize again to retrieve a fresh accessToken
     * 
     * @param cancellationToken
     *            The {@code CancellationToken} passed on to initialize
     */
    @Override
    public void refreshAuth(CancellationToken cancellationToken) {
        initialize(cancellationToken);
    }

    /**
     * checks if the url is sent to a auth redirect uri
     * 
     * @param url
     *            The url to check
     * 
     * @return True if the url contains a code or an error parameter
     */
    final boolean isAuthRedirect(String url) {
        Map<String, String> parameters = CertificateUtils.parseParameters(url);
        return parameters.containsKey("code") || parameters.containsKey("error");
    }

    /**
     * handles the auth redirect by parsing the parameters of the url (the listener is informed in case of errors or the access code is inserted into a token request)
     * 
     * @param url
     *            The url to parse the parameters of
     */
    final void handleAuthRedirect(String url) {
        // parse parameters and handle code & error
        Map<String, String> parameters = CertificateUtils.parseParameters(url);
        if (parameters.containsKey("code")) {
            exchangeCode(parameters.get("code"));
        } else if (parameters.containsKey("error")) {
            authenticationListener.onAuthenticationError(new InvalidInputException("error parameter found"));
        }
    }

    /**
     * exchanges the auth code with an access token (sends a request to the auth api and informs the listener about possible errors)
     * 
     * @param code
     *            The access code to exchange
     */
    private void exchangeCode(String code) {
        try {
            // create token request and execute synchronously
            Request request = new Request(HttpMethod.POST, buildTokenUrl());
            request.addHeader("Content-Type", "application/x-www-form-urlencoded");
            Map<String, String> parameters = new HashMap<>();
            parameters.put("code", code);
            parameters.put("client_id", clientId);
            parameters.put("client_secret", clientSecret);
            parameters.put("redirect_uri", redirectUri);
            parameters.put("grant_type", "authorization_code");
            request.setContent(new FormContent(parameters));
            StringContent content = (StringContent) getClient().execute(request, new CancellationToken()).getContent();

            // deserialize the response and parse the result
            TokenResponse tokenResponse = Parsers.json.read(content.getContentString(), TokenResponse.class);
            accessToken = tokenResponse.getAccessToken();

            // inform the listener about success or error
            if (accessToken != null) {
                authenticationListener.onAuthenticationSuccess();
            } else {
                authenticationListener.onAuthenticationError(new InvalidInputException("access token is null"));
            }
        } catch (Exception e) {

            // inform the listener in case of an exception
            authenticationListener.onAuthenticationError(e);
        }
    }

    /**
     * returns a string representing this authenticator
     * 
     * @return A {@code String} representing this authenticator
     */
    @Override
    public String toString() {
        try {
            Map<String, String> map = new HashMap<>();
            map.put("storageType", StorageType.DROPBOX.toString());
            map.put("accessToken", Logger.obfuscate(this.accessToken));
            return Parsers.json.write(map);
        } catch (ParserException e) {
            return super.toString();
        }
    }
}
