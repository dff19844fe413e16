/*
 * Callback of Egnyte's implicit grant: tells the redirect URL that carries the token and receives it.
 * It is a RedirectUriListener, so the authenticator base hands it to the web view that follows
 * the provider's redirect.
 */
package com.zenrodor.java.storages.callback;

import com.zenrodor.java.callbacks.RedirectUriListener;

public interface UrlCallback extends RedirectUriListener {

    boolean isCallbackUrl(String url);

    void onCallbackUrl(String url);

    @Override
    default boolean isAllowed(String url) {
        return isCallbackUrl(url);
    }

    @Override
    default void apply(String url) {
        onCallbackUrl(url);
    }
}
