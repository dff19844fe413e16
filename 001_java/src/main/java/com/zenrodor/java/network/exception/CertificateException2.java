/*
 * Network failure that carries a CertificateInfo, returned by getResponse, so the code handling
 * the failure can read it.
 */
package com.zenrodor.java.network.exception;

import com.zenrodor.java.network.errors.CertificateException;

import com.zenrodor.java.network.certificate.CertificateInfo;

public class CertificateException2 extends CertificateException {

    private CertificateInfo response;

    public CertificateException2(CertificateInfo response) {
        this.response = response;
    }

    public CertificateInfo getResponse() {
        return response;
    }
}
