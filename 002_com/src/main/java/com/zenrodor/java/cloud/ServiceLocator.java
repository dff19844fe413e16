/*
 * Static facade over one ServiceAccess implementation: each method forwards to the object held in
 * the public instance field and returns its result unchanged. Code anywhere can read configuration
 * without holding a reference. The field must be assigned before the first call, because every
 * method dereferences it directly.
 */
package com.zenrodor.java.cloud;

import com.zenrodor.java.cloud.provider.Authenticator;
import com.zenrodor.java.localstorage.LocalStorageAccount;
import com.zenrodor.java.common.util.Pair;
import com.zenrodor.java.common.tuple.Quintuple;
import com.zenrodor.java.common.tuple.Triple;

public class ServiceLocator {
    /**
     * While this is null, every method here throws NullPointerException; assigning another
     * implementation redirects all later calls to it.
     */
    public static ServiceAccess instance;

    public static Authenticator getProviderRegistry() {
        return instance.getProviderRegistry();
    }

    /**
     * The only forwarding method that takes an argument; the account is passed through to the
     * implementation unchanged.
     */
    public static Authenticator createProvider(LocalStorageAccount account) {
        return instance.createProvider(account);
    }

    public static String getAppKey() {
        return instance.getAppKey();
    }

    public static Triple<String, String, String> getAuthUrls() {
        return instance.getAuthUrls();
    }

    public static Triple<String, String, String> getTokenUrls() {
        return instance.getTokenUrls();
    }

    public static String getRedirectUri() {
        return instance.getRedirectUri();
    }

    public static Pair<String, String> getScopes() {
        return instance.getScopes();
    }

    public static Triple<String, String, String> getApiUrls() {
        return instance.getApiUrls();
    }
    public static Pair<String, String> getHeaders() {
        return instance.getHeaders();
    }
    public static Triple<String, String, String> getUploadUrls() {
        return instance.getUploadUrls();
    }
    /**
     * The name the OneDrive for Business authenticator reads its credentials by.
     */
    public static Triple<String, String, String> getOneDriveBusinessCredentials() {
        return instance.getUploadUrls();
    }

    public static Triple<String, String, String> getDownloadUrls() {
        return instance.getDownloadUrls();
    }
    public static Triple<String, String, String> getRefreshUrls() {
        return instance.getRefreshUrls();
    }

    public static Triple<String, String, String> getRevokeUrls() {
        return instance.getRevokeUrls();
    }
    public static Pair<String, String> getParams() {
        return instance.getParams();
    } public static Pair<String, String> getErrorCodes() {
        return instance.getErrorCodes();
    }

    /**
     * The five credential strings come back in whatever order the ServiceAccess implementation
     * defines.
     */
    public static Quintuple<String, String, String, String, String> getCredentials() {
        return instance.getCredentials();
    }

}
