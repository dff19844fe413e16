package com.zenrodor.java.network.exception;

import com.zenrodor.java.network.CertificateInfo;

import java.util.Date;

/**
 * Network exception that carries certificate details.
 */
public class RequestException extends NetworkException {
    private CertificateInfo parameters;

    public RequestException(String subject, Date notBefore, Date notAfter, String signatuerAlgorithm, String serialNumber) {
        parameters = new CertificateInfo(subject, notBefore, notAfter, signatuerAlgorithm, serialNumber);
    }

    /**
     * Get the certificate details of this exception.
     * @return certificateInfo
     */
    public CertificateInfo getParameters() {
        return parameters;
    }
}
