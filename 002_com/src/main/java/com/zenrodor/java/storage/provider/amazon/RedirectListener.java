/*
 * Connects the authorization flow to AmazonAuthenticator: isAllowed accepts a URI only if it
 * carries a code or error parameter, and apply queues handling of that URI through the
 * authenticator's runAsync by way of CallbackRunnable.
 */
package com.zenrodor.java.storage.provider.amazon;

import com.zenrodor.java.callbacks.RedirectUriListener;

/**
 * Forwards redirects caught during the authorization to the authenticator
 */
class RedirectListener implements RedirectUriListener {

    final AmazonAuthenticator authenticator;

    RedirectListener(AmazonAuthenticator authenticator) {
        this.authenticator = authenticator;
    }

    @Override
    public boolean isAllowed(String uri) {
        return this.authenticator.isAuthRedirect(uri);
    }

    @Override
    public void apply(String uri) {
        this.authenticator.runAsync(new CallbackRunnable(this, uri));
    }
}
