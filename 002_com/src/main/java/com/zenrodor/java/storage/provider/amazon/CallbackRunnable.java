/*
 * A Runnable that, when run, hands the caught redirect URL to the authenticator's handleRedirect,
 * so the token exchange and the requests that follow run wherever the runnable is executed.
 */
package com.zenrodor.java.storage.provider.amazon;

/**
 * Passes the redirect uri on to the authenticator
 */
class CallbackRunnable implements Runnable {

    final String callbackUrl;
    final RedirectListener redirectListener;

    CallbackRunnable(RedirectListener redirectListener, String callbackUrl) {
        this.redirectListener = redirectListener;
        this.callbackUrl = callbackUrl;
    }

    @Override
    public void run() {
        this.redirectListener.authenticator.handleRedirect(callbackUrl);
    }
}
