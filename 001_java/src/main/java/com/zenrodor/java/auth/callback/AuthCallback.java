/*
 * Reports how an authentication attempt ended: success, failure, cancellation, or an error
 * carrying its exception.
 */
package com.zenrodor.java.auth.callback;

public interface AuthCallback
{
    public void onAuthenticationSuccess();

    public void onAuthenticationFailure();

    public void onAuthenticationCancel();

    public void onError(Exception e);

    // The authenticators report under these names too; they lead to the four above.

    default void onAuthenticationFailed(Exception e) {
        onError(e);
    }

    default void onAuthenticationError(Exception e) {
        onError(e);
    }

    default void onAuthenticationFailure(Exception e) {
        onError(e);
    }

    default void onAuthenticationCancelled() {
        onAuthenticationCancel();
    }

    default void onAuthenticationAborted() {
        onAuthenticationCancel();
    }

    default void onAuthenticationRefreshed() {
        onAuthenticationSuccess();
    }

    default void onRefreshSuccess() {
        onAuthenticationSuccess();
    }

    default void onReauthenticationSuccess() {
        onAuthenticationSuccess();
    }

    default void onTokenRefreshed() {
        onAuthenticationSuccess();
    }
}
