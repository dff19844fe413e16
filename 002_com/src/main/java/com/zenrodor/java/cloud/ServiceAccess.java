/*
 * Defines what an application supplies so shared cloud code can read its provider setup. This
 * covers a registry authenticator, a factory that turns a LocalStorageAccount into an
 * authenticator, an app key, a redirect URI and credentials. It also covers groups of URLs,
 * scopes, headers, parameters and error codes packed as pairs, triples or a quintuple.
 * ServiceLocator forwards its static calls to one installed implementation.
 */
package com.zenrodor.java.cloud;

import com.zenrodor.java.cloud.provider.Authenticator;
import com.zenrodor.java.localstorage.LocalStorageAccount;
import com.zenrodor.java.common.util.Pair;
import com.zenrodor.java.common.tuple.Quintuple;
import com.zenrodor.java.common.tuple.Triple;

public interface ServiceAccess {
    Authenticator getProviderRegistry();

    Authenticator createProvider(LocalStorageAccount account);

    String getAppKey();

    Triple<String, String, String> getAuthUrls();

    Triple<String, String, String> getTokenUrls();

    String getRedirectUri();

    Pair<String, String> getScopes();

    Triple<String, String, String> getApiUrls();

    Pair<String, String> getHeaders();

    Triple<String, String, String> getUploadUrls();

    Triple<String, String, String> getDownloadUrls();

    Triple<String, String, String> getRefreshUrls();

    Triple<String, String, String> getRevokeUrls();

    Pair<String, String> getParams();

    Pair<String, String> getErrorCodes();

    Quintuple<String, String, String, String, String> getCredentials();

}
