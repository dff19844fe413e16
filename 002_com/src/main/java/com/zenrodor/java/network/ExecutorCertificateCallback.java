/*
 * Captures the leading certificate of a chain into a holder array that the caller owns. The caller
 * creates the array, passes it in, and reads slot 0 after the callback has run.
 */
package com.zenrodor.java.network;

import java.security.cert.X509Certificate;

class ExecutorCertificateCallback implements CertificateCallback {

    final BoxHttpExecutor executor;
    final X509Certificate[] certificateHolder;

    /**
     * The holder needs at least one slot, and a later chain overwrites an earlier capture.
     */
    ExecutorCertificateCallback(BoxHttpExecutor executor, X509Certificate[] certificateHolder) {
        this.executor = executor;
        this.certificateHolder = certificateHolder;
    }

    /**
     * An empty chain here throws ArrayIndexOutOfBoundsException.
     */
    @Override
    public void onCertificateChain(X509Certificate[] certificate) {
        // keep the first certificate of the received chain
        this.certificateHolder[0] = certificate[0];
    }

}
