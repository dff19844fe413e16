/*
 * A connection refused because the server's certificate is not trusted; it carries the
 * certificate, so the user can be asked to trust it (WebDAV's user-accepted certificate). The
 * network layer raises it as CertificateException2.
 */
package com.zenrodor.java.network.errors;

import com.zenrodor.java.network.certificate.CertificateInfo;
import com.zenrodor.java.network.exception.NetworkException;

public abstract class CertificateException extends NetworkException {

    public abstract CertificateInfo getResponse();

    public CertificateInfo getCertificate() {
        return getResponse();
    }
}
