/*
 * Bundles what the client needs to reach one account server: client id and secret, host, app and
 * API base URLs, and lists of allowed hosts and certificate thumbprints. forCurrentBuild is the
 * only public way to get an instance, and it chooses among three setups. A host mapping that
 * covers the release site or release API host wins; otherwise debug builds get the develop server
 * and other builds the release server. Values are set once in the private constructor, and no
 * method changes them.
 */
package com.zenrodor.java.protection;

import com.zenrodor.java.core.AppInfo;
import com.zenrodor.java.network.HostMapping;
import com.zenrodor.java.server.CacheAccess;

import java.net.URI;

/**
 * api environment
 */
public class ApiEnvironment {

    /**
     * The debug and mapped setups pass these key names themselves as their client id and secret.
     */
    private static final String CLIENT_ID_KEY = "clientId";
    private static final String CLIENT_SECRET_KEY = "clientSecret";

    private static final String DEBUG_HOST = "localhost";
    private static final String DEBUG_APP_URL = "http://localhost:8080/app";
    private static final String DEBUG_API_URL = "http://localhost:8080/app/api/v0/";
    /**
     * Null lists: for the debug and mapped setups, getAllowedHosts and getAllowedThumbprints
     * return null, so callers must check for null before iterating.
     */
    private static final String[] DEBUG_ALLOWED_HOSTS = null;
    private static final String[] DEBUG_ALLOWED_THUMBPRINTS = null;

    private static final String DEVELOP_CLIENT_ID = "clientId";
    private static final String DEVELOP_CLIENT_SECRET = "clientSecret";
    private static final String DEVELOP_HOST = "develop.vendor.example";
    private static final String DEVELOP_APP_URL = "https://develop.vendor.example/app";
    private static final String DEVELOP_API_URL = "https://develop.vendor.example/app/api/v0/";
    private static final String[] DEVELOP_ALLOWED_HOSTS = { "vendor.example", "api.vendor.example", "develop.vendor.example", "staging.vendor.example", "testing.vendor.example" };
    private static final String[] DEVELOP_ALLOWED_THUMBPRINTS = { "F18B538D1BE903B6A6F056435B171589CAF36BF2" };

    private static final String RELEASE_HOST = "www.vendor.example";
    private static final String RELEASE_APP_URL = "https://www.vendor.example/app";
    private static final String RELEASE_API_URL = "https://api.vendor.example/v0/";
    private static final String[] RELEASE_ALLOWED_HOSTS = { "www.vendor.example", "vendor.example", "api.vendor.example" };
    private static final String[] RELEASE_ALLOWED_THUMBPRINTS = {
            "91C6D6EE3E8AC86384E548C299295C756C817B81", "AADBBC22238FC401A127BB38DDF41DDB089EF012", "F18B538D1BE903B6A6F056435B171589CAF36BF2", "FA7CFBB247427763431B7E6D75812A49CC8D30E4", "1FA490D1D4957942CD23545F6E823D0000796EA2" };

    private static ApiEnvironment createDebug() {
        return new ApiEnvironment(CLIENT_ID_KEY, CLIENT_SECRET_KEY, DEBUG_HOST, DEBUG_APP_URL, DEBUG_API_URL, DEBUG_ALLOWED_HOSTS, DEBUG_ALLOWED_THUMBPRINTS);
    }

    private static ApiEnvironment createDevelop() {
        return new ApiEnvironment(DEVELOP_CLIENT_ID, DEVELOP_CLIENT_SECRET, DEVELOP_HOST, DEVELOP_APP_URL, DEVELOP_API_URL, DEVELOP_ALLOWED_HOSTS, DEVELOP_ALLOWED_THUMBPRINTS);
    }

    private static ApiEnvironment createRelease() {
        // The release client id and secret come from the cache's first and second members, read
        // each time an environment is built.
        return new ApiEnvironment(CacheAccess.getCache().getMember1(), CacheAccess.getCache().getMember2(), RELEASE_HOST, RELEASE_APP_URL, RELEASE_API_URL, RELEASE_ALLOWED_HOSTS, RELEASE_ALLOWED_THUMBPRINTS);
    }

    /**
     * The account server where the host setting (network.HostMapping, -Dzenrodor.hosts) points the
     * release hosts, in the form of the debug environment: the debug client and no pinning.
     */
    private static ApiEnvironment createMapped() {
        // The host is parsed from the mapped app URL, so it follows wherever the mapping sends the
        // release site; URI.create throws IllegalArgumentException if the mapped text is not a
        // valid URI.
        String appUrl = HostMapping.map(RELEASE_APP_URL);
        return new ApiEnvironment(CLIENT_ID_KEY, CLIENT_SECRET_KEY, URI.create(appUrl).getHost(), appUrl, HostMapping.map(RELEASE_API_URL), DEBUG_ALLOWED_HOSTS, DEBUG_ALLOWED_THUMBPRINTS);
    }

    /**
     * Example: with no mapping in a debug build, neither host check matches and the develop setup
     * is returned; the same build with the release API host mapped gets the mapped setup instead.
     */
    public static ApiEnvironment forCurrentBuild() {
        // Both hosts are checked because the release API URL names a different host than
        // RELEASE_HOST, and a mapping of either one is enough.
        if (HostMapping.isMapped(RELEASE_HOST) || HostMapping.isMapped(URI.create(RELEASE_API_URL).getHost())) {
            return createMapped();
        } else if (AppInfo.isDebug()) {
            return createDevelop();
        } else {
            return createRelease();
        }
    }

    private String clientId;
    private String clientSecret;
    private String host;
    private String appUrl;
    private String apiUrl;
    private String[] allowedHosts;
    private String[] allowedThumbprints;

    private ApiEnvironment(String clientId, String clientSecret, String host, String appUrl, String apiUrl, String[] allowedHosts, String[] allowedThumbprints) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.host = host;
        this.appUrl = appUrl;
        this.apiUrl = apiUrl;
        this.allowedHosts = allowedHosts;
        this.allowedThumbprints = allowedThumbprints;
    }

    public String getClientId() {
        return clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public String getHost() {
        return host;
    }

    public String getAppUrl() {
        return appUrl;
    }

    public String getApiUrl() {
        return apiUrl;
    }

    /**
     * Returns the stored array itself, not a copy, so writes through it change this environment
     * for every holder.
     */
    public String[] getAllowedHosts() {
        return allowedHosts;
    }

    public String[] getAllowedThumbprints() {
        return allowedThumbprints;
    }
}
