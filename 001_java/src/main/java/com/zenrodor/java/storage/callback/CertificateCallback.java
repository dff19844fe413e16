/*
 * The answer to a certificate the user was asked to trust (a WebDAV server's self-signed
 * certificate): accepted or not, or the prompt cancelled.
 */
package com.zenrodor.java.storage.callback;

public interface CertificateCallback {
    void onCertificateDecision(boolean accepted, boolean cancelled);
}
