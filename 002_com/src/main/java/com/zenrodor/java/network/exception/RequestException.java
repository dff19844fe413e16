package com.zenrodor.java.network.exception;

import com.zenrodor.java.network.CertificateInfo;

import java.util.Date;

/**
 * Network exception that carries certificate details.
 */
public class RequestException extends NetworkException {
    private CertificateInfo parameters;

    public RequestException(String issuer, Date notBefore, Date notAfter, String subject, String thumbprint) {
        parameters = new CertificateInfo(issuer, notBefore, notAfter, subject, thumbprint);
    }

    /**
     * Get the certificate details of this exception.
     * @return certificateInfo
     */
    public CertificateInfo getParameters() {
        return parameters;
    }
}
