/*
 * Receives AuthSession's events: new tokens after a password login or refresh, changes to cache
 * entries, and the username after a login.
 */
package com.zenrodor.java.c.e.cache;

import com.zenrodor.java.network.ApiResponse;

import java.util.concurrent.ConcurrentHashMap;

public interface SessionListener {
    void onTokensChanged(String accessToken, String refreshToken);
    void onEntriesUpdated(ConcurrentHashMap<String, ApiResponse> entries);
    void onUserLogin(String username);
}
