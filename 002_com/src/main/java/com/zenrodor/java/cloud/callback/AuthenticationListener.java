/*
 * Receives the outcome of a provider's sign-in: success, a refreshed authentication, a
 * cancellation or an error (a MobileLocation listens to its authenticator). The providers report
 * the same four outcomes under further names, which lead to them.
 */
package com.zenrodor.java.cloud.callback;

public interface AuthenticationListener {

    void onAuthenticationSuccess();

    void onRefreshed();

    void onCancelled();

    void onError(Exception exception);

    default void onAuthenticationError(Exception exception) {
        onError(exception);
    }

    default void onAuthenticationFailed(Exception exception) {
        onError(exception);
    }

    default void onAuthenticationCancelled() {
        onCancelled();
    }

    default void onRefreshSuccess() {
        onRefreshed();
    }

    default void onAuthenticationRefreshed() {
        onRefreshed();
    }

    /**
     * GrauData's name for a certificate decision that the user cancelled (the second flag of
     * its CustomCertificateCallback).
     */
    default void onCertificatePermanentlyTrusted() {
        onCancelled();
    }
}
