/*
 * Runs a Yandex OAuth authorization-code sign-in, then signs storage requests with the token it
 * gets back. logout starts the flow, and login simply delegates to it: it resets the revision,
 * builds the authorize URL from that revision's storage config and publishes it with a validation
 * callback. When a redirected URL carrying a code or an error is selected, handleRedirect runs
 * asynchronously and exchanges the code in requestAccessToken. Only the revision and the token are
 * serialized to JSON. The cloud operator is built lazily. Outcomes reach callers only through
 * authCompletionListener.
 */
package com.zenrodor.java.f.e.yandex;

import com.zenrodor.java.task.CancelToken;
import com.zenrodor.java.common.json.JsonException;
import com.zenrodor.java.common.json.JsonMapper;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.network.HostMapping;
import com.zenrodor.java.network.content.FormContent;
import com.zenrodor.java.network.content.ResponseBody;
import com.zenrodor.java.network.request.HttpMethod;
import com.zenrodor.java.network.request.HttpRequest;
import com.zenrodor.java.network.request.HttpUrl2;
import com.zenrodor.java.network.http.NetworkUtil;
import com.zenrodor.java.api.Revision;
import com.zenrodor.java.api.ServiceFacade;
import com.zenrodor.java.authenticator.Authenticator;
import com.zenrodor.java.authenticator.CloudOperator;
import com.zenrodor.java.auth.callback.ValidationCallback;
import com.zenrodor.java.api.errors.InvalidInputException;
import com.zenrodor.java.storage.providers.yandex.model.AccessTokenResponse;
import com.zenrodor.java.storage.model.StorageType;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;

public class YandexAuthenticator extends Authenticator {

    public static final String CLIENT_ID = "client_id";
    public static final String CLIENT_SECRET = "client_secret";
    public static final String REDIRECT_URI = "redirect_uri";

    /**
     * The revision chooses which storage config supplies the client id, secret and redirect URI,
     * so the getters below depend on it.
     */
    @JsonProperty("storageApiRevision")
    private Revision storageApiRevision;

    @JsonProperty("accessToken")
    private String accessToken;

    /**
     * Kept out of JSON, so after deserialization it is rebuilt on the first getCloudService call.
     */
    @JsonIgnore
    private CloudOperator operator;

    private static final String AUTHORIZE_URL_FORMAT = "https://oauth.yandex.com/authorize?response_type=code&client_id=%s&redirect_uri=%s&force_confirm=true";
    private static HttpUrl2 buildTokenUrl() {
        return HttpUrl2.create("https", "oauth.yandex.com").addPathSegments("token");
    }

    /**
     * New instances start at the current revision, while the JSON creator below restores the
     * stored revision and token unchanged.
     */
    public YandexAuthenticator() {
        this.storageApiRevision = Revision.getCurrentRevision();
    }

    @JsonCreator
    private YandexAuthenticator(@JsonProperty("storageApiRevision") Revision storageApiRevision,
                                @JsonProperty("accessToken") String accessToken) {
        this.storageApiRevision = storageApiRevision;
        this.accessToken = accessToken;
    }

    @Deprecated
    public void setStorageApiRevision(Revision storageApiRevision) {
        this.storageApiRevision = storageApiRevision;
    }

    @Override
    public CloudOperator getCloudService() {
        // The operator is created once and reused, so every caller shares the same operator bound
        // to this authenticator.
        if (this.operator == null) {
            this.operator = new YandexStorageOperator(this);
        }

        return this.operator;
    }

    @Override
    public void login(CancelToken cancelToken) {
        this.logout(cancelToken);
    }

    @Override
    public void logout(CancelToken cancelToken) {
        // The revision is reset first so that the authorize URL here and the later token exchange
        // both read the current config.
        this.storageApiRevision = Revision.getCurrentRevision();
        String formattedUri = String.format(AUTHORIZE_URL_FORMAT, this.getClientId(), this.getRedirectUri());
        this.publishNamedEvent(StorageType.YANDEX, HostMapping.map(formattedUri), new ValidationCallback() {
            @Override
            public boolean isAvailable(String redirectedUrl) {
                // Any URL whose query holds a code or an error is accepted, so both success and
                // refusal end the browser step.
                return YandexAuthenticator.this.isAuthorizationResponse(redirectedUrl);
            }

            @Override
            public void onSelected(String redirectedUrl) {
                // The token exchange makes a blocking HTTP call, so it runs off the callback's
                // thread.
                runAsync(() -> handleRedirect(redirectedUrl));
            }
        });
    }

    @Override
    public void authorizeRequest(HttpRequest request) {
        // The header value is "OAuth " plus the token, and before a successful exchange this
        // concatenates to "OAuth null".
        request.addHeader("Authorization", "OAuth " + this.accessToken);
    }

    final boolean isAuthorizationResponse(String response) {
        Map<String, String> parameters = NetworkUtil.getUrlParameters(response);
        return parameters.containsKey("code") || parameters.containsKey("error");
    }

    final void handleRedirect(String redirectUri) {
        Map<String, String> parameters = NetworkUtil.getUrlParameters(redirectUri);

        // A code wins: if both code and error are present, only the exchange runs, and a URL with
        // neither reports nothing.
        if (parameters.containsKey("code")) {
            this.requestAccessToken(parameters.get("code"));
            return;
        }
        if (parameters.containsKey("error")) {
            Logger.getStorages().errorWithData("yandex-storage-authenticator on-redirect-uri-finished | Received error", parameters.toString());
            // access_denied counts as user cancellation, while any other error value is reported
            // as an InvalidInputException.
            if (parameters.get("error").equals("access_denied")) {
                this.authCompletionListener.onAuthenticationCancelled();
                return;
            }
            this.authCompletionListener.onAuthenticationError(new InvalidInputException("error parameter found"));
        }
    }

    private void requestAccessToken(String code) {
        // Any failure while building, executing or parsing lands in the catch below and is
        // reported to the listener instead of thrown.
        try {
            HttpRequest request = new HttpRequest(HttpMethod.POST, buildTokenUrl());
            Map<String, String> parameters = new HashMap<>();
            parameters.put("code", code);
            parameters.put("client_id", this.getClientId());
            parameters.put("client_secret", this.getClientSecret());
            parameters.put("grant_type", "authorization_code");
            request.setAuthentication(new FormContent(parameters));

            ResponseBody responseBody = (ResponseBody) this.getClient().execute(request, new CancelToken()).getBody();
            // The field is overwritten even when the response holds no token, so a failed exchange
            // also clears an earlier token.
            this.accessToken = JsonMapper.INSTANCE.read(responseBody.getContentString(), AccessTokenResponse.class).getAccessToken();

            if (this.accessToken != null) {
                this.authCompletionListener.onAuthenticationSuccess();
            } else {
                this.authCompletionListener.onAuthenticationError(new InvalidInputException("access token is null"));
            }
        } catch (Exception e) {
            this.authCompletionListener.onAuthenticationError(e);
        }
    }

    private String getClientId() {
        // Each call reads config for the current storageApiRevision, and a missing key returns
        // null, which String.format writes into the authorize URL as null.
        return ServiceFacade.getStorageConfig(storageApiRevision).get(CLIENT_ID);
    }

    private String getClientSecret() {
        return ServiceFacade.getStorageConfig(storageApiRevision).get(CLIENT_SECRET);
    }

    private String getRedirectUri() {
        return ServiceFacade.getStorageConfig(storageApiRevision).get(REDIRECT_URI);
    }

    @Override
    public String toString() {
        // Produces a JSON summary with the token masked by Logger, and falls back to the
        // superclass text if serialization throws JsonException.
        try {
            Map<String, String> map = new HashMap<>();
            map.put("storageType", StorageType.YANDEX.toString());
            map.put("storageApiRevision", String.valueOf(this.storageApiRevision.asId()));
            map.put("accessToken", Logger.obfuscate(this.accessToken));
            return JsonMapper.INSTANCE.serialize(map);
        } catch (JsonException e) {
            return super.toString();
        }
    }
}
