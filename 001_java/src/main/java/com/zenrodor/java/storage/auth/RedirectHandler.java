/*
 * Callback of Dropbox's authorize flow: tells the redirect URL that ends the flow and receives it.
 * It is a RedirectUriListener, so the authenticator base hands it to the web view that follows
 * the provider's redirect.
 */
package com.zenrodor.java.storage.auth;

import com.zenrodor.java.callbacks.RedirectUriListener;

public interface RedirectHandler extends RedirectUriListener {

    boolean canHandle(String url);

    void handle(String url);

    @Override
    default boolean isAllowed(String url) {
        return canHandle(url);
    }

    @Override
    default void apply(String url) {
        handle(url);
    }
}
