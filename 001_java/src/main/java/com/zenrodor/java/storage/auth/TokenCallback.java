/*
 * Receives the tokens stored for an account (null when there are none yet, so the authorize flow
 * has to run), or that loading them was cancelled.
 */
package com.zenrodor.java.storage.auth;

import java.util.Map;

public interface TokenCallback {

    void onTokensLoaded(Map<String, String> tokens, boolean cancelled);
}
