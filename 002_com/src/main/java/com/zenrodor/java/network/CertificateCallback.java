package com.zenrodor.java.network;

import java.security.cert.X509Certificate;

/**
 * receives the certificate chain a server presents during the TLS handshake
 */
public interface CertificateCallback {
    void onCertificateChain(X509Certificate[] certificate);

    /**
     * called by the socket factory for each presented chain, before the chain is verified
     */
    default void check(X509Certificate[] chain) {
        onCertificateChain(chain);
    }
}
