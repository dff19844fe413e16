/*
 * Runs the Google Drive OAuth flow and holds the resulting tokens for one storage account. logout
 * starts interactive consent by publishing an authorization URL; hasAuthResult spots the redirect,
 * and handleAuthRedirect exchanges the code for tokens and then lists team drives so the user can
 * pick one. login silently refreshes the access token and falls back to logout on any failure.
 * Every outcome is reported through authCompletionListener, and client credentials are looked up
 * per storageApiRevision, which is persisted with the tokens.
 */
package com.zenrodor.java.googledrive;

import com.zenrodor.java.network.HostMapping;
import com.zenrodor.java.api.Revision;
import com.zenrodor.java.api.ServiceFacade;
import com.zenrodor.java.authenticator.CloudOperator;
import com.zenrodor.java.auth.callback.ValidationCallback;
import com.zenrodor.java.api.errors.InvalidInputException;
import com.zenrodor.java.api.providers.googledrive.response.TeamDrive;
import com.zenrodor.java.api.providers.googledrive.response.TeamDriveList;
import com.zenrodor.java.storages.implementation.onedrive2.model.TokenResponse;
import com.zenrodor.java.storage.model.StorageType;
import com.zenrodor.java.core.Localization;
import com.zenrodor.java.common.json.JsonException;
import com.zenrodor.java.common.json.JsonMapper;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.task.CancelToken;
import com.zenrodor.java.network.content.FormContent;
import com.zenrodor.java.network.content.ResponseBody;
import com.zenrodor.java.network.http.NetworkUtil;
import com.zenrodor.java.network.request.HttpMethod;
import com.zenrodor.java.network.request.HttpRequest;
import com.zenrodor.java.network.request.HttpUrl2;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Authentication (+Operator-Instance) for GoogleDrive.
 * Handles the whole OAuth flow.
 */
public class GoogleDriveAuthenticator extends com.zenrodor.java.authenticator.Authenticator {
    private static final String DRIVE_SCOPE = "https://www.googleapis.com/auth/drive";
    /**
     * Filled in order with client id, redirect URI and scope; access_type=offline with
     * prompt=consent asks for the refresh token that exchangeCodeForTokens requires.
     */
    private static final String AUTH_URL_FORMAT = "https://accounts.google.com/o/oauth2/auth?response_type=code&client_id=%s&redirect_uri=%s&scope=%s&prompt=consent&access_type=offline&suppress_webview_warning=true";
    /**
     * Sentinel key placed beside real team drive ids so the selection list includes the personal
     * drive; selectTeamDrive recognizes it and leaves teamDriveId untouched.
     */
    private static final String MY_DRIVE_ID_KEY = "myDriveId";

    public static final String CLIENT_ID = "client_id";
    public static final String CLIENT_SECRET = "client_secret";
    public static final String REDIRECT_URI = "redirect_uri";

    /**
     * Created lazily by getCloudService and excluded from serialization, so a restored instance
     * builds a fresh one.
     */
    @JsonIgnore
    private CloudOperator operator;

    /**
     * Selects the credential set that getClientId, getClientSecret and getRedirectUri fetch anew
     * on every call, so refreshes use the same client the tokens were issued to.
     */
    @JsonProperty("storageApiRevision")
    private Revision storageApiRevision;

    @JsonProperty("accessToken")
    private String accessToken;

    @JsonProperty("refreshToken")
    private String refreshToken;

    /**
     * Set only by selectTeamDrive and otherwise left unset; Jackson restores it through this
     * annotated field because the creator constructor does not take it.
     */
    @JsonProperty("teamDriveId")
    String teamDriveId;


    private static HttpUrl2 buildTokenUri() {
        return HttpUrl2.create("https", "accounts.google.com")
                .addPathSegments("o")
                .addPathSegments("oauth2")
                .addPathSegments("token");
    }

    private static HttpUrl2 buildTeamDrivesUri() {
        return HttpUrl2.create("https", "www.googleapis.com")
                .addPathSegments("drive")
                .addPathSegments("v3")
                .addPathSegments("teamdrives");
    }

    public GoogleDriveAuthenticator() {
        this.storageApiRevision = Revision.getCurrentRevision();
    }

    /**
     * Used by Jackson to restore a persisted account, keeping its stored revision rather than the
     * current one.
     */
    @JsonCreator
    private GoogleDriveAuthenticator(@JsonProperty("storageApiRevision") Revision storageApiRevision, @JsonProperty("accessToken") String accessToken, @JsonProperty("refreshToken") String refreshToken) {
        this.storageApiRevision = storageApiRevision;
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
    }

    @Deprecated
    public void setStorageApiRevision(Revision revision) {
        this.storageApiRevision = revision;
    }

    /**
     * The operator captures teamDriveId on the first call; later changes to the field do not reach
     * an operator that already exists.
     */
    @Override
    public CloudOperator getCloudService() {
        if (operator == null) {
            operator = new GoogleDriveOperator(this, teamDriveId);
        }

        return operator;
    }

    /**
     * Starts a fresh interactive authorization rather than just dropping tokens; login also calls
     * it whenever a refresh fails.
     */
    @Override
    public void logout(CancelToken token) {
        // set new storage api revision
        this.storageApiRevision = Revision.getCurrentRevision();

        // The revision reset above must come first so the client id and redirect URI come from the
        // current credentials.
        String authUrl = String.format(AUTH_URL_FORMAT, this.getClientId(), this.getRedirectUri(), DRIVE_SCOPE);
        // isAvailable reports when a navigated URL carries a result, and onSelected handles that
        // URL off the calling thread.
        this.publishNamedEvent(StorageType.GOOGLEDRIVE, HostMapping.map(authUrl), new ValidationCallback() {
            @Override
            public boolean isAvailable(String currentUrl) {
                return hasAuthResult(currentUrl);
            }

            @Override
            public void onSelected(String currentUrl) {
                runAsync(() -> handleAuthRedirect(currentUrl));
            }
        });
    }

    @Override
    public void authorizeRequest(HttpRequest request) {
        request.addHeader("Authorization", "Bearer " + this.accessToken);
    }

    /**
     * Trades the stored refresh token for a new access token; a response without one, like any
     * exception, drops back into logout.
     */
    @Override
    public void login(CancelToken token) {
        try {
            HttpRequest request = new HttpRequest(HttpMethod.POST, buildTokenUri());
            request.addHeader("Host", "accounts.google.com");

            Map<String, String> parameters = new HashMap<>();
            parameters.put("client_id", getClientId());
            parameters.put("client_secret", getClientSecret());
            parameters.put("grant_type", "refresh_token");
            parameters.put("refresh_token", this.refreshToken);

            request.setAuthentication(new FormContent(parameters));
            // A new CancelToken is used here, so the token passed to login cannot cancel this
            // request; it only reaches logout.
            ResponseBody response = (ResponseBody) getClient().execute(request, new CancelToken()).getBody();
            String responseBody = response.getContentString();

            TokenResponse tokenResponse = JsonMapper.JsonSerializer.read(responseBody, TokenResponse.class);
            this.accessToken = tokenResponse.getAccessToken();

            if (this.accessToken == null) {
                this.logout(token);
                return;
            }

            this.authCompletionListener.onAuthenticationRefreshed();
        }
        catch (Exception e) {
            this.logout(token);
        }
    }

    final boolean hasAuthResult(String url) {
        Map<String, String> queryParams = NetworkUtil.getUrlParameters(url);
        return queryParams.containsKey("code") || queryParams.containsKey("error");
    }

    /**
     * A URL carrying both parameters counts as success because code is checked first; one with
     * neither reports no outcome at all.
     */
    final void handleAuthRedirect(String url) {
        Map<String, String> queryParams = NetworkUtil.getUrlParameters(url);
        if (queryParams.containsKey("code")) {
            this.exchangeCodeForTokens(queryParams.get("code"));
        }
        else if (queryParams.containsKey("error")) {
            this.authCompletionListener.onAuthenticationFailed(new InvalidInputException("error parameter found"));
        }
    }

    private void exchangeCodeForTokens(String code) {
        // exchange response code for access and refresh tokens
        try {
            HttpRequest request = new HttpRequest(HttpMethod.POST, buildTokenUri());
            request.addHeader("Host", "accounts.google.com");

            Map<String,String> parameters = new HashMap<>();
            parameters.put("code", code);
            parameters.put("client_id", getClientId());
            parameters.put("client_secret", getClientSecret());
            parameters.put("redirect_uri", getRedirectUri());
            parameters.put("grant_type", "authorization_code");
            request.setAuthentication(new FormContent(parameters));

            ResponseBody response = (ResponseBody) getClient().execute(request, new CancelToken()).getBody();
            String responseBody = response.getContentString();

            TokenResponse tokenResponse = JsonMapper.JsonSerializer.read(responseBody, TokenResponse.class);
            this.accessToken = tokenResponse.getAccessToken();
            this.refreshToken = tokenResponse.getRefreshToken();

            // Both tokens are required because later login refreshes depend on the refresh token;
            // success continues into team drive selection.
            if (this.accessToken != null && this.refreshToken != null) {
                this.fetchTeamDrives();
            }
            else {
                this.authCompletionListener.onAuthenticationFailed(new InvalidInputException("refresh or access token is null"));
            }
        }
        catch (Exception e) {
            this.authCompletionListener.onAuthenticationFailed(e);
        }
    }

    /**
     * Completes authentication immediately when the account has no team drives, otherwise asks the
     * user to choose one.
     */
    private void fetchTeamDrives() {
        try {
            // Fetch all team drive from the API.
            List<TeamDrive> teamDrives = new ArrayList<>();

            String nextPageToken = null;

            do {
                // Pages of up to 100: for example, 230 team drives take three requests returning
                // 100, 100 and 30, the last without a nextPageToken.
                HttpUrl2 url = buildTeamDrivesUri().addQueryParameter("pageSize", "100");
                if (nextPageToken != null) url = url.addQueryParameter("pageToken", nextPageToken);

                HttpRequest request = new HttpRequest(HttpMethod.GET, url);
                authorizeRequest(request);
                ResponseBody response = (ResponseBody) getClient().execute(request, new CancelToken()).getBody();
                String responseBody = response.getContentString();
                TeamDriveList listTeamDrivesResponse = JsonMapper.JsonSerializer.read(responseBody, TeamDriveList.class);
                teamDrives.addAll(Arrays.asList(listTeamDrivesResponse.getTeamDrives()));
                nextPageToken = listTeamDrivesResponse.getNextPageToken();
            } while (nextPageToken != null);

            if (!teamDrives.isEmpty()) {
                // Keyed by id, so drives sharing a name still appear separately, while a repeated
                // id keeps only its last name.
                Map<String, String> teamDriveMap = new HashMap<>();
                for(TeamDrive teamDrive : teamDrives) {
                    teamDriveMap.put(teamDrive.getId(), teamDrive.getName());
                }
                teamDriveMap.put(MY_DRIVE_ID_KEY, Localization.getString("LAB_MyDrive"));
                // values() and selectTeamDrive's keySet() come from the same unmodified HashMap,
                // so both iterate in the same order and a chosen index maps back to its id.
                this.publishListEvent(StorageType.GOOGLEDRIVE, new ArrayList<>(teamDriveMap.values()), TeamDriveSelectListener.create(this, teamDriveMap));
            } else {
                this.authCompletionListener.onAuthenticationSuccess();
            }
        } catch (Exception e) {
            authCompletionListener.onAuthenticationFailed(e);
        }
    }

    /**
     * Applies the team drive chosen by index; the keys of the map line up with the listed names.
     */
    static void selectTeamDrive(GoogleDriveAuthenticator authentication, Map teamDrives, int index) {
        // An index outside the list throws IndexOutOfBoundsException, which this method does not
        // catch.
        String teamDriveId = (String) new ArrayList<>(teamDrives.keySet()).get(index);
        if (teamDriveId != null) {
            // The sentinel entry leaves teamDriveId unchanged; a real id is stored before success
            // is reported so getCloudService can pass it on.
            if (!teamDriveId.equals("myDriveId")) {
                authentication.teamDriveId = teamDriveId;
            }

            authentication.authCompletionListener.onAuthenticationSuccess();
        }
        else {
            authentication.authCompletionListener.onAuthenticationFailed(new InvalidInputException("teamDriveId is null"));
        }
    }

    private String getClientId() {
        return ServiceFacade.getCredentials(this.storageApiRevision).get(CLIENT_ID);
    }

    private String getClientSecret() {
        return ServiceFacade.getCredentials(this.storageApiRevision).get(CLIENT_SECRET);
    }

    private String getRedirectUri() {
        return ServiceFacade.getCredentials(this.storageApiRevision).get(REDIRECT_URI);
    }

    @Override
    public String toString() {
        try {
            Map<String, String> map = new HashMap<>();
            map.put("storageType", StorageType.GOOGLEDRIVE.toString());
            map.put("storageApiRevision", String.valueOf(this.storageApiRevision.asId()));
            map.put("accessToken", Logger.obfuscate(this.accessToken));
            map.put("refreshToken", Logger.obfuscate(this.refreshToken));
            return JsonMapper.JsonSerializer.write(map);
        } catch (JsonException e) {
            return super.toString();
        }
    }
}
