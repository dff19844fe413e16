/*
 * Receives the stored parameters of an account when its authentication starts (null when there
 * are none yet, so the authorize flow has to run), or that the start was cancelled. It travels
 * in a ProviderDataEvent, whose receiver answers through respond.
 */
package com.zenrodor.java.cloud.callback;

import com.zenrodor.java.storage.callback.ProviderData;

import java.util.Map;

public interface AccountCallback extends ProviderData {

    void onResult(Map<String, String> parameters, boolean cancelled);

    @Override
    default void respond(Map<String, String> parameters, boolean cancelled) {
        onResult(parameters, cancelled);
    }
}
