/*
 * Holds one set of credential data, where each constructor fills a different subset of fields and
 * leaves the rest null, so which getters return values depends on the constructor used. With no
 * setters, the fields are set only by the constructors, but the ETag map handed out by
 * getEtagCacheEntries is the stored instance, so changes to its contents are shared.
 */
package com.zenrodor.java.protection;

import com.zenrodor.java.network.cache.CacheEntry;
import com.zenrodor.java.crypto.key.Account;

import java.util.concurrent.ConcurrentHashMap;

public class Credentials2 {

    private Account account;
    private String accessToken;
    private String refreshToken;
    private String clientState;
    private ConcurrentHashMap<String, CacheEntry> etagCacheEntries;
    private String password;
    private String localKeyFilePath;
    private Exception exception;

    /**
     * clientState is explicitly null and a fresh empty map is created, so getEtagCacheEntries is
     * non-null; password, localKeyFilePath and exception stay null.
     */
    public Credentials2(Account account, String accessToken, String refreshToken) {
        this.account = account;
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.clientState = null;
        this.etagCacheEntries = new ConcurrentHashMap<>();
    }

    /**
     * Keeps the caller's map reference as given, so later changes on either side are shared, and
     * passing null makes getEtagCacheEntries return null.
     */
    public Credentials2(Account account, String accessToken, String refreshToken, String clientState, ConcurrentHashMap<String, CacheEntry> etagCacheEntries) {
        this.account = account;
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.clientState = clientState;
        this.etagCacheEntries = etagCacheEntries;
    }

    /**
     * Tokens, clientState, password, exception and the ETag map all stay null in this form.
     */
    public Credentials2(Account account, String localKeyFilePath) {
        this.account = account;
        this.localKeyFilePath = localKeyFilePath;
    }

    /**
     * Unlike the previous form, account stays null here, along with the tokens and the ETag map.
     */
    public Credentials2(String password, String localKeyFilePath) {
        this.password = password;
        this.localKeyFilePath = localKeyFilePath;
    }

    /**
     * Only the key file path and the exception are kept; account, tokens, password and the ETag
     * map are null.
     */
    public Credentials2(String localKeyFilePath, Exception exception) {
        this.localKeyFilePath = localKeyFilePath;
        this.exception = exception;
    }

    public Account getAccount() {
        return account;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public String getClientState() {
        return clientState;
    }

    public ConcurrentHashMap<String, CacheEntry> getEtagCacheEntries() {
        return etagCacheEntries;
    }

    public String getPassword() {
        return password;
    }

    public String getLocalKeyFilePath() {
        return localKeyFilePath;
    }

    public Exception getException() {
        return exception;
    }
}
