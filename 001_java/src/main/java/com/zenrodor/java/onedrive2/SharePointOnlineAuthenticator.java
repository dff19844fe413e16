/*
 * Adapts the OneDrive for Business sign-in to SharePoint Online sites. It supplies its own key
 * set, rewrites personal-site hosts to the tenant root, and replaces drive lookup with a site
 * picker. fetchDriveId queries the search API and the webs API, merges titles and site URLs into
 * two parallel lists, and publishes the titles. When a title is picked, that site becomes
 * serviceResourceId and serviceEndpointUri, and then the base class resolves the endpoint and
 * fetches the drive. That endpoint is also the base URL of the lazily created
 * SharePointOnlineOperator.
 */
package com.zenrodor.java.onedrive2;

import com.zenrodor.java.common.json.JsonMapper;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.task.CancelToken;
import com.zenrodor.java.network.content.ResponseBody;
import com.zenrodor.java.network.request.HttpMethod;
import com.zenrodor.java.network.request.HttpRequest;
import com.zenrodor.java.network.request.HttpUrl2;
import com.zenrodor.java.network.http.NetworkUtil;
import com.zenrodor.java.api.Revision;
import com.zenrodor.java.api.ServiceFacade;
import com.zenrodor.java.authenticator.CloudOperator;
import com.zenrodor.java.f.e.l.model.ResponseWrapper;
import com.zenrodor.java.storage.providers.onedrive.model.SharePointEntry;
import com.zenrodor.java.f.e.l.model.TableRow;
import com.zenrodor.java.storage.model.StorageType;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

public class SharePointOnlineAuthenticator extends OneDriveBusinessAccount {
    public static final String CLIENT_ID = "client_id";

    public static final String CLIENT_SECRET = "client_secret";

    public static final String REDIRECT_URI = "redirect_uri";

    private final static String SHAREPOINT_DOMAIN = ".sharepoint.com";

    private final static String SHAREPOINT_API_PATH = "/_api/v2.0";

    /**
     * Searches for team and group sites, asks only for Path and Title, and lets the service drop
     * duplicate hits.
     */
    private HttpUrl2 buildSearchUrl(String sharePointUrl) {
        return HttpUrl2.parse(sharePointUrl)
                .addPathSegments("_api")
                .addPathSegments("search").addPathSegments("query")
                .addQueryParameter("querytext", "'contentclass:sts_site WebTemplate:GROUP WebTemplate:STS'")
                .addQueryParameter("selectproperties", "'Path,Title'")
                .addQueryParameter("trimduplicates", "true");
    }

    /**
     * Lists the subsites of the root web with their permission mask, keeping those whose high
     * effectivebasepermissions part is greater than 32.
     */
    private HttpUrl2 buildSitesUrl(String sharePointUrl) {
        return HttpUrl2.parse(sharePointUrl)
                .addPathSegments("_api")
                .addPathSegments("web").addPathSegments("webs")
                .addQueryParameter("$select", "Title,URL,effectivebasepermissions")
                .addQueryParameter("$filter", "effectivebasepermissions/high gt 32");
    }

    public SharePointOnlineAuthenticator() {
        storageApiRevision = Revision.getCurrentRevision();
    }

    @JsonCreator
    private SharePointOnlineAuthenticator(
        @JsonProperty("storageApiRevision") Revision storageApiRevision,
        @JsonProperty("driveId") String driveId,
        @JsonProperty("serviceResourceId") String serviceResourceId,
        @JsonProperty("serviceEndpointUri") String serviceEndpointUri,
        @JsonProperty("refreshToken") String refreshToken,
        @JsonProperty("accessToken") String accessToken) {
        // The base constructor restores all saved state, the revision included.
        super(storageApiRevision, driveId, serviceResourceId, serviceEndpointUri, refreshToken, accessToken);
    }

    /**
     * Like the other two getters, this reads the SharePoint Online key set for the stored revision
     * on every call.
     */
    @Override
    public String getClientId() {
        return ServiceFacade.getSharePointOnlineKeys(storageApiRevision).get(CLIENT_ID);
    }

    @Override
    public String getClientSecret() {
        return ServiceFacade.getSharePointOnlineKeys(storageApiRevision).get(CLIENT_SECRET);
    }

    @Override
    public String getRedirectUri() {
        return ServiceFacade.getSharePointOnlineKeys(storageApiRevision).get(REDIRECT_URI);
    }

    @Override
    public StorageType getStorageType() {
        return StorageType.SHAREPOINT_ONLINE;
    }

    @Override
    public CloudOperator getCloudService() {
        // Built once and reused. It receives serviceEndpointUri as it is at that moment.
        if (operator == null) {
            operator = new SharePointOnlineOperator(this, serviceEndpointUri);
        }

        return operator;
    }

    @Override
    protected void onServiceEndpointResolved() {
        serviceResourceId = serviceResourceId.replace("-my.sharepoint.com", SHAREPOINT_DOMAIN);
        serviceEndpointUri = serviceEndpointUri.replace("-my.sharepoint.com", SHAREPOINT_DOMAIN);
    }

    @Override
    protected void fetchDriveId(String baseUrl) {
        try {
            final int apiPathIndex = baseUrl.indexOf(SHAREPOINT_API_PATH) + 1;
            final String sharePointUrl = baseUrl.substring(0, apiPathIndex);

            final List<String> driveIds = new ArrayList<>();
            final List<String> names = new ArrayList<>();

            // gather search data from SP online API
            final HttpUrl2 searchUrl = buildSearchUrl(sharePointUrl);
            final HttpRequest request = new HttpRequest(HttpMethod.GET, searchUrl);
            // Asks for verbose OData JSON, the nested shape that the ResponseWrapper getter chain
            // below walks through.
            request.addHeader("accept", "application/json;odata=verbose");
            authorizeRequest(request);
            final ResponseBody response = (ResponseBody) getClient().execute(request, new CancelToken()).getBody();
            final ResponseWrapper drives = JsonMapper.DEFAULT.read(response.getContentString(), ResponseWrapper.class);
            for (final TableRow row : drives.getD().getQuery().getPrimaryQueryResult().getRelevantResults().getTable().getRows().getResults()) {
                String title = null;
                String path = null;
                for (final SharePointEntry entry : row.getCells().getResults()) {
                    // Each row's cells are scanned for Title and Path; a row whose path is already
                    // collected is skipped, so both lists stay paired by position.
                    if (entry.getKey().equals("Title")) {
                        title = entry.getValue();
                    } else if (entry.getKey().equals("Path")) {
                        path = entry.getValue();
                    }
                }
                if (title != null && path != null && !driveIds.contains(path)) {
                    driveIds.add(path);
                    names.add(title);
                }
            }

            // gather additional sites data from SP online API
            final HttpUrl2 sitesUrl = buildSitesUrl(sharePointUrl);
            final HttpRequest sitesRequest = new HttpRequest(HttpMethod.GET, sitesUrl);
            sitesRequest.addHeader("accept", "application/json;odata=verbose");
            authorizeRequest(sitesRequest);
            final ResponseBody sitesResponse = (ResponseBody) getClient().execute(sitesRequest, new CancelToken()).getBody();
            final ResponseWrapper sites = JsonMapper.DEFAULT.read(sitesResponse.getContentString(), ResponseWrapper.class);
            for (final SharePointEntry site : sites.getD().getResults()) {
                // Sites already found by search are skipped; each new site adds its URL and
                // decoded title together, so these entries stay paired by position.
                if (!driveIds.contains(site.getUrl())) {
                    driveIds.add(site.getUrl());
                    names.add(NetworkUtil.urlDecode(site.getTitle()));
                }
            }

            // If no site is found at all, an authentication error is reported and the flow ends
            // before anything is published.
            if (driveIds.isEmpty()) {
                Logger.getStorages().error("share-point-online-storage-authenticator request-drives | Failed authenticating SharePoint");
                authCompletionListener.onAuthenticationError(new Exception());
                return;
            }

            if (names.size() > 0) {
                // The index picked from names is used to look up driveIds, so selection depends on
                // both lists sharing positions; the follow-up work runs asynchronously.
                publishListEvent(getStorageType(), names, (int index) -> {
                    runAsync(() -> {
                        String siteUrl = driveIds.get(index);
                        final int hostIndex = siteUrl.indexOf(SHAREPOINT_DOMAIN) + SHAREPOINT_DOMAIN.length();
                        siteUrl = siteUrl.substring(0, hostIndex);

                        if (!siteUrl.endsWith("/")) {
                            siteUrl += "/";
                        }

                        serviceResourceId = siteUrl;
                        serviceEndpointUri = driveIds.get(index) + "/_api/v2.0";

                        try {
                            // Calling the base fetchDriveId directly skips this override, so the
                            // fetch runs against the chosen site instead of opening the picker
                            // again.
                            super.refreshServiceTokens();
                            super.fetchDriveId(serviceEndpointUri);
                        } catch (Exception e) {
                            authCompletionListener.onAuthenticationError(e);
                        }
                    });
                });
            }
        } catch (Exception e) {
            // An error from either listing request ends the flow through authCompletionListener.
            authCompletionListener.onAuthenticationError(e);
        }
    }
}
