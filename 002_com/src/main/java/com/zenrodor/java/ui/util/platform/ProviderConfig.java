/*
 * 002's ServiceAccess: the app credentials of the providers (from the setting, see
 * storage.CredentialSettings: zenrodor.credentials.<provider>.<key>), as the tuples the provider
 * classes read through cloud.ServiceLocator, and the local location's authenticator.
 * ComponentInitializer installs it.
 */
package com.zenrodor.java.ui.util.platform;

import com.zenrodor.java.cloud.ServiceAccess;
import com.zenrodor.java.cloud.provider.Authenticator;
import com.zenrodor.java.common.tuple.Quintuple;
import com.zenrodor.java.common.tuple.Triple;
import com.zenrodor.java.common.util.Pair;
import com.zenrodor.java.localstorage.LocalStorageAccount;
import com.zenrodor.java.storage.CredentialSettings;

import java.util.Map;

public class ProviderConfig implements ServiceAccess {

    static final String CLIENT_ID = "client_id";
    static final String CLIENT_SECRET = "client_secret";
    static final String REDIRECT_URI = "redirect_uri";

    private static Triple<String, String, String> oauth(String provider) {
        Map<String, String> values = CredentialSettings.read(provider);
        return new Triple<>(values.get(CLIENT_ID), values.get(CLIENT_SECRET), values.get(REDIRECT_URI));
    }

    private static Pair<String, String> client(String provider) {
        Map<String, String> values = CredentialSettings.read(provider);
        return new Pair<>(values.get(CLIENT_ID), values.get(CLIENT_SECRET));
    }

    /**
     * The authenticator of a new local location.
     */
    @Override
    public Authenticator getProviderRegistry() {
        return new LocalStorageAccount();
    }

    /**
     * A local location is its own authenticator.
     */
    @Override
    public Authenticator createProvider(LocalStorageAccount account) {
        return account;
    }

    @Override
    public String getAppKey() {
        return CredentialSettings.read("app").get("key");
    }

    /** Box. */
    @Override
    public Triple<String, String, String> getAuthUrls() {
        return oauth("box");
    }

    /** Dropbox. */
    @Override
    public Triple<String, String, String> getTokenUrls() {
        return oauth("dropbox");
    }

    /** Egnyte's client id (implicit grant: no secret). */
    @Override
    public String getRedirectUri() {
        return CredentialSettings.read("egnyte").get(CLIENT_ID);
    }

    /** Yandex. */
    @Override
    public Pair<String, String> getScopes() {
        return client("yandex");
    }

    /** Google Drive. */
    @Override
    public Triple<String, String, String> getApiUrls() {
        return oauth("gdrive");
    }

    /** Orange. */
    @Override
    public Pair<String, String> getHeaders() {
        return client("orange");
    }

    /** OneDrive for Business. */
    @Override
    public Triple<String, String, String> getUploadUrls() {
        return oauth("onedrivebusiness");
    }

    /** OneDrive. */
    @Override
    public Triple<String, String, String> getDownloadUrls() {
        return oauth("skydrive");
    }

    /** SugarSync: access key id, private access key, application. */
    @Override
    public Triple<String, String, String> getRefreshUrls() {
        Map<String, String> values = CredentialSettings.read("sugarsync");
        return new Triple<>(values.get("access_key_id"), values.get("private_access_key"), values.get("application"));
    }

    /** Amazon Cloud Drive. */
    @Override
    public Triple<String, String, String> getRevokeUrls() {
        return oauth("amazonclouddrive");
    }

    /** HiDrive. */
    @Override
    public Pair<String, String> getParams() {
        return client("strato");
    }

    /** hubiC. */
    @Override
    public Pair<String, String> getErrorCodes() {
        return client("hubic");
    }

    /** MagentaCLOUD: IDM client, redirect URI, compact-token client. */
    @Override
    public Quintuple<String, String, String, String, String> getCredentials() {
        Map<String, String> values = CredentialSettings.read("telekom");
        return new Quintuple<>(values.get(CLIENT_ID), values.get(CLIENT_SECRET), values.get(REDIRECT_URI),
                values.get("compact_client_id"), values.get("compact_client_secret"));
    }
}
