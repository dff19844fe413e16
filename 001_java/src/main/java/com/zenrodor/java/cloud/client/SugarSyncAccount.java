/*
 * Signs a SugarSync account in with username and password and keeps the tokens that follow. logout
 * starts pairing, and the received credentials go through runAsync to loginWithCredentials. That
 * method first posts an app-authorization XML request whose Location header gives the refresh
 * token, then exchanges it in exchangeRefreshToken for an access token and user id. login repeats
 * only the exchange from the stored refresh token and falls back to logout on failure. App id and
 * access keys come from the settings of the stored API revision, and getCloudService builds the
 * operator from the user id.
 */
package com.zenrodor.java.cloud.client;

import com.zenrodor.java.api.Revision;
import com.zenrodor.java.api.ServiceFacade;
import com.zenrodor.java.authenticator.Authenticator;
import com.zenrodor.java.authenticator.CloudOperator;
import com.zenrodor.java.auth.callback.ResultListener;
import com.zenrodor.java.api.errors.InvalidInputException;
import com.zenrodor.java.cloud.client.model.Authorization;
import com.zenrodor.java.storage.model.StorageType;
import com.zenrodor.java.common.json.JsonException;
import com.zenrodor.java.common.json.JsonMapper;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.task.CancelToken;
import com.zenrodor.java.network.content.ResponseBody;
import com.zenrodor.java.network.request.HttpMethod;
import com.zenrodor.java.network.request.HttpRequest;
import com.zenrodor.java.network.request.HttpResponse;
import com.zenrodor.java.network.request.HttpUrl2;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;

/**
 * {@link Authenticator} for SugarSync
 */
public class SugarSyncAccount extends Authenticator {
    /**
     * Key for access key id within the storage settings
     */
    public static final String accessKeyIdKey = "accesKeyId";

    /**
     * Key for private access key within the storage settings
     */
    public static final String privateAccessKeyKey = "privateAccessKey";

    /**
     * Key for App id within the storage settings
     */
    public static final String appIdKey = "appId";

    /**
     * Endpoint that turns username and password into a refresh token; used only by
     * requestAppAuthorization.
     */
    private static HttpUrl2 getAppAuthorizationUrl() {
        return HttpUrl2.create("https", "api.sugarsync.com").addPathSegments("app-authorization");
    }

    /**
     * Endpoint that turns a refresh token into an access token; both login paths reach it through
     * exchangeRefreshToken.
     */
    private static HttpUrl2 getAuthorizationUrl() {
        return HttpUrl2.create("https", "api.sugarsync.com").addPathSegments("authorization");
    }

    /**
     * Excluded from JSON and rebuilt lazily by getCloudService after deserialization.
     */
    @JsonIgnore
    private CloudOperator operator;

    @JsonProperty("storageApiRevision")
    private Revision storageApiRevision;

    /**
     * Last path segment of the user reference parsed in exchangeRefreshToken; handed to the
     * operator.
     */
    @JsonProperty("userId")
    private String userId;

    @JsonProperty("refreshToken")
    private String refreshToken;

    /**
     * Taken from a Location header and sent unchanged, without a Bearer prefix, by
     * authorizeRequest.
     */
    @JsonProperty("accessToken")
    private String accessToken;

    /**
     * Creates a new {@link SugarSyncAccount} instance
     */
    public SugarSyncAccount() {
        this.storageApiRevision = Revision.getCurrentRevision();
    }

    /**
     * Jackson restore path; keeps the saved revision, so credential lookups use it until logout
     * resets it.
     */
    @JsonCreator
    private SugarSyncAccount(@JsonProperty("storageApiRevision") Revision storageApiRevision,
                     @JsonProperty("userId") String userId,
                     @JsonProperty("refreshToken") String refreshToken,
                     @JsonProperty("accessToken") String accessToken) {
        this.storageApiRevision = storageApiRevision;
        this.userId = userId;
        this.refreshToken = refreshToken;
        this.accessToken = accessToken;
    }

    /**
     * Used to set the version of the storage api
     * Don't change, unless you know what you do.
     */
    @Deprecated
    public void setStorageApiRevision(Revision storageApiRevision) {
        this.storageApiRevision = storageApiRevision;
    }

    /**
     * Gets the {@link CloudOperator} created by this {@link SugarSyncAccount}
     */
    @Override
    public CloudOperator getCloudService() {
        // Built once with the userId of that moment; a later change to userId does not reach an
        // operator already created.
        if (this.operator == null) {
            this.operator = new SugarSyncOperator(this, this.userId);
        }
        return operator;
    }

    @Override
    public void logout(CancelToken cancelToken) {
        // Only the revision is reset; stored tokens stay until new credentials overwrite them.
        this.storageApiRevision = Revision.getCurrentRevision();

        this.startPairing(StorageType.SUGARSYNC, new ResultListener() {
            @Override
            public void onPairReceived(String username, String password) {
                // Pairing delivers username and password; the network calls run through runAsync
                // rather than inside the listener.
                runAsync(() -> loginWithCredentials(username, password));
            }
        });
    }

    /**
     * Adds an authorization header to the given {@link HttpRequest}
     */
    @Override
    public void authorizeRequest(HttpRequest request) {
        request.addHeader("Authorization", this.accessToken);
    }

    @Override
    public void login(CancelToken cancelToken) {
        try {
            // Only the exchange step runs; it also overwrites userId from the response.
            this.exchangeRefreshToken(this.refreshToken);
            if (this.accessToken == null) {
                this.logout(cancelToken); // restart the authorization when no access token was received
                return;
            }

            // A refresh reports onAuthenticationRefreshed, whereas a full sign-in in
            // loginWithCredentials reports onAuthenticationSuccess.
            this.authCompletionListener.onAuthenticationRefreshed();
        } catch (Exception e) {
            this.logout(cancelToken);  // restart the authorization if something went wrong
        }
    }

    /**
     * The steps must run in this order: requestAppAuthorization stores the refresh token that
     * exchangeRefreshToken then reads.
     */
    final void loginWithCredentials(String username, String password) {
        try {
            // get refresh token from username and password
            this.requestAppAuthorization(username, password);

            // get access token from the refresh token
            this.exchangeRefreshToken(this.refreshToken);

            // A missing Location header in either step leaves a null token and is reported here; a
            // response without a user throws in exchangeRefreshToken and reaches the catch.
            if (this.accessToken == null || this.userId == null || this.refreshToken == null) {
                this.authCompletionListener.onAuthenticationError(new InvalidInputException("userId or refresh or access token is null"));
            } else {
                this.authCompletionListener.onAuthenticationSuccess(); // inform the listener that we are done
            }

        } catch (Exception e) {
            this.authCompletionListener.onAuthenticationError(e);
        }
    }

    private void requestAppAuthorization(String username, String password) throws Exception {
        // Username and password go through escapeXml, so characters such as < or & cannot break
        // the document; the remaining slots take app id, access key id and private access key.
        String body = String.format("<?xml version=\"1.0\" encoding=\"UTF-8\" ?><appAuthorization><username>%s</username>" +
                "<password>%s</password><application>%s</application><accessKeyId>" +
                "%s</accessKeyId><privateAccessKey>%s</privateAccessKey></appAuthorization>", escapeXml(username), escapeXml(password),
                getAppId(), getAccessKeyId(), getPrivateAccessKey());

        HttpRequest appAuthRequest = new HttpRequest(HttpMethod.POST, getAppAuthorizationUrl());
        // The XML is attached through setAuthentication as an application/xml ResponseBody; the
        // reply's Location header rather than its body is then taken as the refresh token.
        appAuthRequest.setAuthentication(new ResponseBody("application/xml; charset=UTF-8", body));

        // response contains refresh token in the location header
        this.refreshToken = this.getClient().execute(appAuthRequest, new CancelToken()).getHeaders().get("Location");
    }

    /**
     * Sets both userId and accessToken as side effects; the token exchanged is the parameter,
     * which callers here pass as the stored field.
     */
    private void exchangeRefreshToken(String refreshToken) throws Exception {
        String body = String.format("<?xml version=\"1.0\" encoding=\"UTF-8\" ?><tokenAuthRequest><accessKeyId>%s</accessKeyId>" +
                "<privateAccessKey>%s</privateAccessKey><refreshToken>%s</refreshToken></tokenAuthRequest>", getAccessKeyId(), getPrivateAccessKey(), refreshToken);

        HttpRequest authRequest = new HttpRequest(HttpMethod.POST, getAuthorizationUrl());
        authRequest.setAuthentication(new ResponseBody("application/xml; charset=UTF-8", body));

        HttpResponse response = this.getClient().execute(authRequest, new CancelToken());
        String content = ((ResponseBody)response.getBody()).getContentString();
        // The body is parsed as XML into Authorization, which here supplies just the user
        // reference; the access token itself comes from the Location header.
        Authorization data = JsonMapper.xmlSerializer.read(content, Authorization.class);

        // Keeps the text after the last slash: a/b/42 gives 42, and a value without a slash is
        // kept whole, because lastIndexOf returns -1 and the start becomes 0.
        this.userId = data.getUser().substring(data.getUser().lastIndexOf("/") + 1, data.getUser().length());
        this.accessToken = response.getHeaders().get("Location");
    }

    /**
     * The ampersand is replaced first so the entities added by later replacements are not escaped
     * again: a<b becomes a&lt;b, not a&amp;lt;b. A null value throws, which loginWithCredentials
     * catches.
     */
    private String escapeXml(String value) {
        return value.replace("&", "&amp;")
                    .replace("<", "&lt;")
                    .replace(">", "&gt;")
                    .replace("\"", "&quot;")
                    .replace("'", "&apos;");
    }

    /**
     * Read on each call for the stored revision, so a revision change by logout or
     * setStorageApiRevision switches keys for the next request.
     */
    private String getAccessKeyId() {
        return ServiceFacade.getSugarSyncSettings(this.storageApiRevision).get(SugarSyncAccount.accessKeyIdKey);
    }

    private String getPrivateAccessKey() {
        return ServiceFacade.getSugarSyncSettings(this.storageApiRevision).get(SugarSyncAccount.privateAccessKeyKey);
    }

    private String getAppId() {
        return ServiceFacade.getSugarSyncSettings(this.storageApiRevision).get(SugarSyncAccount.appIdKey);
    }

    @Override
    public String toString() {
        try {
            Map<String, String> data = new HashMap<>();
            data.put("storageType", StorageType.SUGARSYNC.toString());
            data.put("storageApiRevision", String.valueOf(this.storageApiRevision.asId()));
            data.put("accessToken", Logger.obfuscate(accessToken));
            data.put("refreshToken", Logger.obfuscate(refreshToken));
            data.put("userId", userId);
            return JsonMapper.JsonSerializer.serialize(data);
        } catch (JsonException e) {
            return super.toString();
        }
    }
}
