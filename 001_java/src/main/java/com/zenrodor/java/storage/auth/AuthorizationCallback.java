/*
 * Callback of Orange's authorize flow: tells the redirect URL that carries the result and receives it.
 * It is a RedirectUriListener, so the authenticator base hands it to the web view that follows
 * the provider's redirect.
 */
package com.zenrodor.java.storage.auth;

import com.zenrodor.java.callbacks.RedirectUriListener;

public interface AuthorizationCallback extends RedirectUriListener {

    boolean hasAuthParams(String url);

    void handleRedirect(String url);

    @Override
    default boolean isAllowed(String url) {
        return hasAuthParams(url);
    }

    @Override
    default void apply(String url) {
        handleRedirect(url);
    }
}
