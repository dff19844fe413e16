/*
 * Receives the tokens stored for an account (null when there are none yet, so the authorize flow
 * has to run), or that loading them was cancelled.
 */
package com.zenrodor.java.storage.auth;

import com.zenrodor.java.storage.callback.StatusCallback;

import java.util.Map;

public interface TokenCallback extends StatusCallback {

    void onTokensLoaded(Map<String, String> tokens, boolean cancelled);

    /**
     * The window answers the StatusEvent with the stored parameters.
     */
    @Override
    default void respond(Map<String, String> parameters, boolean cancelled) {
        onTokensLoaded(parameters, cancelled);
    }
}
