/*
 * Manages OAuth 2 sign-in against Microsoft Graph for OneDrive, OneDrive for Business and
 * SharePoint, in either the worldwide or the Germany cloud, and keeps the resulting tokens and the
 * chosen drive. logout publishes an authorize URL with callbacks, and a redirect carrying a code
 * then flows through handleRedirect, exchangeCode and selectDrive, ending in a success or failure
 * report on authCompletionListener. login later trades the stored refresh token for new tokens and
 * falls back to the interactive flow on any problem. storageType is shared state that picks hosts,
 * client keys and the resource parameter, and the Germany callbacks may rewrite it mid-flow, so
 * every URL or key is computed after any switch.
 */
package com.zenrodor.java.onedrive;

import com.zenrodor.java.network.HostMapping;
import com.zenrodor.java.api.Revision;
import com.zenrodor.java.api.ServiceFacade;
import com.zenrodor.java.api.errors.InvalidInputException;
import com.zenrodor.java.authenticator.Authenticator;
import com.zenrodor.java.authenticator.CloudOperator;
import com.zenrodor.java.storage.model.StorageType;
import com.zenrodor.java.common.json.JsonException;
import com.zenrodor.java.common.json.JsonMapper.JsonSerializer;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.network.content.FormContent;
import com.zenrodor.java.network.content.ResponseBody;
import com.zenrodor.java.network.request.HttpMethod;
import com.zenrodor.java.network.request.HttpRequest;
import com.zenrodor.java.network.request.HttpResponse;
import com.zenrodor.java.network.http.HttpStatus;
import com.zenrodor.java.network.request.HttpUrl2;
import com.zenrodor.java.network.http.NetworkUtil;
import com.zenrodor.java.onedrive.model.Drive;
import com.zenrodor.java.onedrive.model.DriveList;
import com.zenrodor.java.onedrive.model.ItemCollection;
import com.zenrodor.java.api.implementation.onedrive.model.Site;
import com.zenrodor.java.storages.implementation.onedrive2.model.TokenResponse;
import com.zenrodor.java.task.CancelToken;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GraphSession extends Authenticator {

    /**
     * Host that switchToGermanyUrl looks for in a navigated URL to decide the user belongs to the
     * Germany cloud; it is public and not final, so it can be replaced at run time.
     */
    public static String loginHost = "login.microsoftonline.de";

    public static final String CLIENT_ID_KEY = "client_id";

    public static final String CLIENT_SECRET_KEY = "client_secret";

    public static final String REDIRECT_URI_KEY = "redirect_uri";

    /**
     * The split literal joins into one space-separated list ending in Files.ReadWrite.All and
     * Sites.Read.All; offline_access is the standard OAuth scope that makes the token endpoint
     * return a refresh token, which login and exchangeCode both require.
     */
    private final static String DEFAULT_SCOPES = "offline_access User.Read Files.ReadWrite Files.ReadWrite" +
            ".All Sites.Read.All";

    /**
     * Sent as the resource form field to the token endpoint only for Germany sessions, in both the
     * refresh grant and the code grant.
     */
    private final static String GRAPH_DE_RESOURCE = "https://graph.microsoft.de/";

    /**
     * Not serialized; getCloudService rebuilds it lazily after a session is restored.
     */
    @JsonIgnore
    private CloudOperator operator;

    /**
     * Selects which set of API keys ServiceFacade returns for client id, secret and redirect uri;
     * logout stamps it with the current revision before any key is read.
     */
    @JsonProperty("storageApiRevision")
    private Revision storageApiRevision;

    /**
     * Decides both the cloud (worldwide or Germany) and the product (SharePoint or OneDrive); the
     * Germany callbacks may switch it from a worldwide value to the matching Germany value during
     * login.
     */
    @JsonProperty("storageType")
    StorageType storageType;

    /**
     * Set by selectDrive once a drive is chosen, either automatically or from the user's pick.
     */
    @JsonProperty("driveId")
    String driveId;

    @JsonProperty("rootName")
    String rootName;

    /**
     * Posted by login as the refresh_token grant and replaced, together with accessToken, by every
     * token response that is read.
     */
    @JsonProperty("refreshToken")
    private volatile String refreshToken;

    /**
     * volatile so a token replaced by login or exchangeCode on one thread is seen by
     * authorizeRequest on another.
     */
    @JsonProperty("accessToken")
    private volatile String accessToken;

    /**
     * Base for every Graph call in this class; fetchRootSite, fetchSubSites and fetchDrives append
     * their path segments to it.
     */
    String graphApiBaseUrl() {
        if (isGermany()) {
            return "https://graph.microsoft.de/v1.0";
        } else {
            return "https://graph.microsoft.com/v1.0";
        }
    }

    /**
     * Format with three %s slots filled in order with client id, redirect uri and scope. The
     * Germany variant uses the older authorize endpoint and names the Germany Graph resource,
     * while the worldwide one uses the v2.0 endpoint with scopes only; prompt=consent is sent in
     * both.
     */
    final String authorizeUrlFormat() {
        if (isGermany()) {
            return "https://login.microsoftonline.de/common/oauth2/authorize?response_type=code&client_id=%s" +
                    "&redirect_uri=%s&scope=%s&prompt=consent&resource=https://graph.microsoft.de/";
        } else {
            return "https://login.microsoftonline.com/common/oauth2/v2.0/authorize?response_type=code&client_id=%s" +
                    "&redirect_uri=%s&scope=%s&prompt=consent";
        }
    }

    /**
     * Both clouds use the common/oauth2/v2.0/token path and differ only in the login host.
     */
    private HttpUrl2 tokenUrl() {
        if (isGermany()) {
            return HttpUrl2.create("https", "login.microsoftonline.de").addPathSegments("common").addPathSegments
                    ("oauth2").addPathSegments("v2.0").addPathSegments("token");
        } else {
            return HttpUrl2.create("https", "login.microsoftonline.com").addPathSegments("common").addPathSegments
                    ("oauth2").addPathSegments("v2.0").addPathSegments("token");
        }
    }

    /**
     * Creates a new Authenticator for the given storageType.
     *
     * @param storageType the Type of Storage (OneDrive for Business/Personal, SharePoint)
     */
    public GraphSession(StorageType storageType) {
        // driveId, rootName, the tokens and the revision stay null until logout and the redirect
        // flow fill them.
        this.storageType = storageType;
    }

    /**
     * Creates an Authenticator from the given serialization.
     *
     * @param storageType the Type of Storage (OneDrive for Business/Personal, SharePoint)
     * @param driveId the id of the selected drive
     * @param refreshToken the refresh token issued for this application.
     */
    @JsonCreator
    GraphSession(@JsonProperty("storageType") StorageType storageType, @JsonProperty("driveId") String driveId,
                 @JsonProperty("rootName") String rootName,
                 @JsonProperty("refreshToken") String refreshToken, @JsonProperty("accessToken") String accessToken) {
        // Used when restoring a saved session; storageApiRevision is not one of the constructor
        // arguments.
        this.storageType = storageType;
        this.driveId = driveId;
        this.rootName = rootName;
        this.refreshToken = refreshToken;
        this.accessToken = accessToken;
    }

    /**
     * Fetch the storage type for this Authenticator.
     * @return the storageType
     */
    public StorageType getStorageType() {
        return this.storageType;
    }

    /**
     * Returns the operator of this session, creating it on first use. The operator is used for all operations on the
     * file system.
     *
     * @return an operator based on this Authenticator.
     */
    @Override
    public CloudOperator getCloudService() {
        // Created on the first call and cached, so every caller shares one operator bound to this
        // session.
        if (operator == null) {
            operator = new MicrosoftGraphStorageOperator(this);
        }

        return operator;
    }

    /**
     * Starts the interactive OAuth 2 login in a browser for OneDrive, OneDrive for Business and SharePoint.
     *
     * @param cancelToken the token to cancel this authentication attempt.
     */
    @Override
    public void logout(CancelToken cancelToken) {
        // Must come first: getClientId and getRedirectUri below look up their keys by this
        // revision.
        this.storageApiRevision = Revision.getCurrentRevision();

        final String authorizeUrl = String.format(this.authorizeUrlFormat(), this.getClientId(), this.getRedirectUri
                (), DEFAULT_SCOPES);
        // The callbacks capture this session, so any storageType change they make is seen by every
        // later URL, key and token call.
        this.publishNamedEvent(this.storageType, HostMapping.map(authorizeUrl), new GermanyAuthCallbacks() {
            @Override
            public boolean isAvailable(String redirectUrl) {
                // A URL counts as an answer once it carries a code or an error query parameter.
                return isAuthResponse(redirectUrl);
            }

            @Override
            public String switchToGermanyUrl(String url) {
                // Example: a worldwide OneDrive session whose page navigates to a URL containing
                // loginHost becomes GRAPH_DE (SharePoint becomes GRAPH_SHAREPOINT_DE) and gets
                // back a Germany authorize URL; sessions already in Germany, and URLs without that
                // host, get null.
                if (!isGermany() && url.contains(loginHost)) {
                    // use for germany only
                    storageType = isSharePoint() ? StorageType.GRAPH_SHAREPOINT_DE : StorageType.GRAPH_DE;

                    // Built after the switch so authorizeUrlFormat and the key lookups already
                    // take the Germany branch.
                    return String.format(authorizeUrlFormat(), getClientId(), getRedirectUri(), DEFAULT_SCOPES);
                }

                return null;
            }

            @Override
            public boolean retryWithGermany() {
                // Only one switch is possible: a second call finds isGermany true and reports
                // failure instead of republishing again.
                if (!isGermany()) {
                    // switch to germany
                    storageType = isSharePoint() ? StorageType.GRAPH_SHAREPOINT_DE : StorageType.GRAPH_DE;

                    // retry
                    String retryUrl = String.format(authorizeUrlFormat(), getClientId(), getRedirectUri(),
                            DEFAULT_SCOPES);
                    // Republishes with this same callbacks object, so the retried login keeps the
                    // same redirect and Germany handling.
                    publishNamedEvent(storageType, HostMapping.map(retryUrl), this);
                    return true;
                } else {
                    authCompletionListener.onAuthenticationFailed(new InvalidInputException("already switched to Germany"));
                    return false;
                }
            }

            @Override
            public void onSelected(String redirectUrl) {
                // The token exchange and drive listing make network calls, so they run through
                // runAsync rather than on the caller's thread.
                runAsync(() -> handleRedirect(redirectUrl));
            }
        });
    }

    /**
     * Update the headers necessary for authenticated requests.
     * @param httpRequest the current request.
     */
    @Override
    public void authorizeRequest(HttpRequest httpRequest) {
        // Reads accessToken at call time, so requests built after a refresh carry the new token.
        httpRequest.addHeader("Authorization", "Bearer " + this.accessToken);
    }

    /**
     * Refreshes the access token with the refresh token. If that fails, the interactive login is started again.
     *
     * @param cancelToken the cancel token to notify about user cancellations.
     */
    @Override
    public void login(CancelToken cancelToken) {
        try {
            // Refresh grant: the form carries client id and secret, grant_type refresh_token and
            // the stored refresh token, plus resource for Germany.
            HttpRequest request = new HttpRequest(HttpMethod.POST, tokenUrl());

            Map<String, String> body = new HashMap<>();
            body.put("client_id", this.getClientId());
            body.put("client_secret", this.getClientSecret());
            body.put("grant_type", "refresh_token");
            body.put("refresh_token", this.refreshToken);

            if (isGermany()) {
                body.put("resource", GRAPH_DE_RESOURCE);
            }

            request.setBody(new FormContent(body));

            // Sent with a new CancelToken rather than the one passed in, so the caller's token
            // does not stop this request.
            HttpResponse response = this.getClient().send(request, new CancelToken());
            ResponseBody responseBody = (ResponseBody)response.getBody();

            // Both tokens are overwritten even if one comes back null; either being null counts as
            // a failed refresh and starts the interactive flow again.
            TokenResponse tokenResponse = JsonSerializer.mapper.read(responseBody.getContentString(), TokenResponse.class);
            this.accessToken = tokenResponse.getAccessToken();
            this.refreshToken = tokenResponse.getRefreshToken();
            if (this.accessToken == null || this.refreshToken == null) {
                logout(cancelToken);
            } else {
                this.authCompletionListener.onRefreshSuccess();
            }
        } catch (Exception ignored) {
            // Any failure, from a network error to an unparsable body, falls back to the
            // interactive login instead of being reported.
            logout(cancelToken);
        }
    }

    /**
     * Check if the redirect url is a authorize response from an OAuth2 request flow.
     * @param redirectUrl the redirect url after the Microsoft login.
     * @return true if the url is an auth response url.
     */
    final boolean isAuthResponse(String redirectUrl) {
        // Example: a redirect whose query holds code, or holds error, gives true; one with neither
        // gives false.
        Map<String, String> params = NetworkUtil.getUrlParameters(redirectUrl);

        return params.containsKey("code") || params.containsKey("error");
    }

    /**
     * react to an Oauth 2 flow redirect url.
     * @param redirectUrl the redirect url after the Microsoft login.
     */
    final void handleRedirect(String redirectUrl) {
        Map<String, String> params = NetworkUtil.getUrlParameters(redirectUrl);
        // code wins when both parameters are present; with neither, nothing is reported at all.
        if (params.containsKey("code")) {
            this.exchangeCode(params.get("code"));
        } else if (params.containsKey("error")) {
            this.authCompletionListener.onAuthenticationFailed(new InvalidInputException("error parameter found"));
        }
    }

    /**
     * Exchange an OAuth 2 authorization code for an access token.
     * @param authCode the authorization code
     */
    private void exchangeCode(String authCode) {
        try {
            // Authorization-code grant: unlike login it also sends redirect_uri, taken from the
            // key set of the current storageType.
            HttpRequest request = new HttpRequest(HttpMethod.POST, tokenUrl());

            Map<String, String> body = new HashMap<>();
            body.put("code", authCode);
            body.put("client_id", this.getClientId());
            body.put("client_secret", this.getClientSecret());
            body.put("redirect_uri", this.getRedirectUri());
            body.put("grant_type", "authorization_code");

            if (isGermany()) {
                body.put("resource", GRAPH_DE_RESOURCE);
            }

            request.setBody(new FormContent(body));

            HttpResponse response = this.getClient().send(request, new CancelToken());
            ResponseBody responseBody = (ResponseBody)response.getBody();

            TokenResponse tokenResponse = JsonSerializer.mapper.read(responseBody.getContentString(), TokenResponse.class);
            this.accessToken = tokenResponse.getAccessToken();
            this.refreshToken = tokenResponse.getRefreshToken();

            // Drive selection needs a valid access token, since fetchRootSite, fetchSubSites and
            // fetchDrives all authorize with it.
            if (this.accessToken != null && this.refreshToken != null) {
                this.selectDrive();
            } else {
                this.authCompletionListener.onAuthenticationFailed(new InvalidInputException("refresh or access token is null"));
            }
        } catch (Exception e) {
            this.authCompletionListener.onAuthenticationFailed(e);
        }
    }

    /**
     * List all available drives. If there is only one drive available, select it automatically, otherwise let the
     * user select one.
     */
    private void selectDrive() {
        // Maps drive id to display name; a drive id seen twice keeps the last name put, so
        // duplicates collapse into one entry.
        Map<String, String> drives = new HashMap<>();

        // SharePoint sessions start with the root site's drive and every sub site found beneath
        // it; a failed root fetch skips the sites but still lists the user's drives.
        if (isSharePoint()) {
            final Site root = fetchRootSite();
            if (root != null) {
                drives.put(root.getDrive().getId(), root.getDisplayName());

                // fetch all sub sites
                for (Site site : this.fetchSubSites(root)) {
                    drives.put(site.getDrive().getId(), site.getDisplayName());
                }
            }
        }

        // Drive types other than these three are left out.
        for (Drive drive : this.fetchDrives()) {
            switch (drive.getDriveType()) {
                case personal:
                    drives.put(drive.getId(), "OneDrive");
                    break;
                case business:
                    drives.put(drive.getId(), "OneDrive for Business");
                    break;
                case documentLibrary:
                    drives.put(drive.getId(), drive.getName());
                    break;
            }
        }

        // OneDrive sessions must end with exactly one drive, so for them zero or several drives
        // both fail here, and the empty case below is reached only by SharePoint.
        if (!isSharePoint() && drives.size() != 1) {
            this.authCompletionListener.onAuthenticationFailed(new InvalidInputException("onedrive not found"));
        } else if (drives.isEmpty()) {
            this.authCompletionListener.onAuthenticationFailed(new InvalidInputException("no drives found"));
        } else if (drives.size() == 1) {
            // keySet and values of the same unchanged HashMap iterate in matching order, so index
            // 0 of each belongs to the same entry.
            this.driveId = new ArrayList<>(drives.keySet()).get(0);
            this.rootName = new ArrayList<>(drives.values()).get(0);

            if (this.driveId == null || this.rootName == null) {
                this.authCompletionListener.onAuthenticationFailed(new InvalidInputException("driveId or rootName is null"));
            } else {
                this.authCompletionListener.onAuthenticationSuccess();
            }
        } else {
            // let user select drive
            this.publishListEvent(this.storageType, new ArrayList<>(drives.values()), i -> {
                driveId = new ArrayList<>(drives.keySet()).get(i);
                rootName = new ArrayList<>(drives.values()).get(i);

                if (driveId == null || rootName == null) {
                    authCompletionListener.onAuthenticationFailed(new InvalidInputException("driveId or rootName is null"));
                } else {
                    authCompletionListener.onAuthenticationSuccess();
                }
            });
        }
    }

    /**
     * Get the cloud storages root site.
     *
     * @return root site of the given storage
     */
    private Site fetchRootSite() {
        try {
            // Requests the root site with its drive expanded, so getDrive on the result carries an
            // id.
            HttpUrl2 rootUrl = HttpUrl2.parse(this.graphApiBaseUrl()).addPathSegments("sites").addPathSegments
                    ("root").addQueryParameter("$expand", "drive");

            HttpRequest request = new HttpRequest(HttpMethod.GET, rootUrl);
            this.authorizeRequest(request);

            HttpResponse response = this.getClient().send(request, new CancelToken());
            // Any status other than OK yields null, as does an exception, which is only logged.
            if (response.getStatusCode() != HttpStatus.OK) {
                return null;
            }

            ResponseBody responseBody = (ResponseBody)response.getBody();
            return JsonSerializer.mapper.read(responseBody.getContentString(), Site.class);
        } catch (Exception e) {
            Logger.getStorages().error("microsoft-graph-storage-authenticator get-root-site", e);
        }

        return null;
    }

    /**
     * Get a {@link List} of {@link Site} from the SharePoint Online sites API.
     *
     * @param parent the parent to search for sites
     * @return all available sub sites
     */
    private List<Site> fetchSubSites(Site parent) {

        List<Site> result = new ArrayList<>();

        ItemCollection sites = null;
        try {
            // Lists the direct child sites of parent, again with their drives expanded.
            HttpUrl2 rootUrl = HttpUrl2.parse(this.graphApiBaseUrl()).addPathSegments("sites").addPathSegments
                    (parent.getId()).addPathSegments("sites").addQueryParameter("$expand", "drive");

            HttpRequest request = new HttpRequest(HttpMethod.GET, rootUrl);
            this.authorizeRequest(request);

            HttpResponse response = this.getClient().send(request, new CancelToken());
            if (response.getStatusCode() != HttpStatus.OK) {
                return result;
            }

            ResponseBody responseBody = (ResponseBody)response.getBody();
            sites = JsonSerializer.mapper.read(responseBody.getContentString(), ItemCollection.class);
        } catch (Exception e) {
            Logger.getStorages().error("microsoft-graph-storage-authenticator get-sites", e);
        }

        if (sites != null && sites.getValue() != null && !sites.getValue().isEmpty()) {
            // Depth-first: each site is followed by all of its descendants, at one request per
            // site; a failing request at any level just yields no children for that site.
            for (Site site : sites.getValue()) {
                result.add(site);
                result.addAll(this.fetchSubSites(site));
            }
        }

        return result;
    }

    /**
     * Get a {@link List} of {@link Drive} from the drives API.
     *
     * @return all available drives
     */
    private List<Drive> fetchDrives() {

        List<Drive> result = new ArrayList<>();

        DriveList drives = null;
        try {
            // Lists the signed-in user's drives; a failure is logged and gives an empty list.
            HttpUrl2 rootUrl = HttpUrl2.parse(this.graphApiBaseUrl()).addPathSegments("me").addPathSegments("drives");

            HttpRequest request = new HttpRequest(HttpMethod.GET, rootUrl);
            this.authorizeRequest(request);

            HttpResponse response = this.getClient().send(request, new CancelToken());
            if (response.getStatusCode() != HttpStatus.OK) {
                return result;
            }

            ResponseBody responseBody = (ResponseBody)response.getBody();
            drives = JsonSerializer.mapper.read(responseBody.getContentString(), DriveList.class);
        } catch (Exception e) {
            Logger.getStorages().error("microsoft-graph-storage-authenticator get-drives", e);
        }

        if (drives != null && drives.getValue() != null && !drives.getValue().isEmpty()) {
            for (Drive drive : drives.getValue()) {
                result.add(drive);
            }
        }

        return result;
    }

    /**
     * Returns the client ID for this.storageType.
     * @return the client id.
     */
    final String getClientId() {
        // All three key getters depend on both storageType and storageApiRevision, so their values
        // change after a Germany switch.
        if (this.isGermany()) {
            return ServiceFacade.getGraphGermanyApiKeys(this.storageApiRevision).get(CLIENT_ID_KEY);
        } else {
            return ServiceFacade.getGraphApiKeys(this.storageApiRevision).get(CLIENT_ID_KEY);
        }
    }

    /**
     * Returns the client secret for this.storageType.
     * @return the client secret.
     */
    private String getClientSecret() {
        if (this.isGermany()) {
            return ServiceFacade.getGraphGermanyApiKeys(this.storageApiRevision).get(CLIENT_SECRET_KEY);
        } else {
            return ServiceFacade.getGraphApiKeys(this.storageApiRevision).get(CLIENT_SECRET_KEY);
        }
    }

    /**
     * Returns the redirect uri for this.storageType.
     * @return the redirect uri.
     */
    final String getRedirectUri() {
        if (this.isGermany()) {
            return ServiceFacade.getGraphGermanyApiKeys(this.storageApiRevision).get(REDIRECT_URI_KEY);
        } else {
            return ServiceFacade.getGraphApiKeys(this.storageApiRevision).get(REDIRECT_URI_KEY);
        }
    }

    /**
     * Check if this session is handled by the germany cloud or worldwide cloud.
     * @return true if this is from germany.
     */
    final boolean isGermany() {
        // Only the two Germany values count; GRAPH_SHAREPOINT_DE is both Germany and SharePoint.
        return this.storageType == StorageType.GRAPH_DE || this.storageType == StorageType.GRAPH_SHAREPOINT_DE;
    }

    /**
     * Check if this session is handled for SharePoint or OneDrive.
     *
     * @return true if this is from SharePoint.
     */
    final boolean isSharePoint() {
        return this.storageType == StorageType.GRAPH_SHAREPOINT || this.storageType == StorageType
                .GRAPH_SHAREPOINT_DE;
    }

    /**
     * Serialize the current state of this session to a String.
     *
     * @return the serialized form of this session.
     */
    @Override
    public String toString() {
        try {
            // Writes the same keys as the Jackson properties, but the two tokens only after
            // passing through a Logger helper, while the other fields are written as they are.
            Map<String, String> obfuscatedArgs = new HashMap<>();
            obfuscatedArgs.put("storageApiRevision", this.storageApiRevision == null ? null : String.valueOf(this.storageApiRevision.asId()));
            obfuscatedArgs.put("storageType", this.storageType.toString());
            obfuscatedArgs.put("driveId", this.driveId);
            obfuscatedArgs.put("rootName", this.rootName);
            obfuscatedArgs.put("refreshToken", Logger.obfuscate(this.refreshToken));
            obfuscatedArgs.put("accessToken", Logger.obfuscate(this.accessToken));

            return JsonSerializer.mapper.write(obfuscatedArgs);
        } catch (JsonException ignored) {
        }

        // Falls back to the default Object text when writing the JSON fails.
        return super.toString();
    }
}
