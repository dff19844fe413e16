package com.zenrodor.java.network;

import java.util.Date;

public class CertificateInfo {

    private String accessToken;
    private Date issuedAt;
    private Date expiresAt;
    private String subject;
    private String refreshToken;

    public CertificateInfo(String accessToken, Date issuedAt, Date expiresAt, String subject, String refreshToken) {
        this.accessToken = accessToken;
        this.issuedAt = issuedAt;
        this.expiresAt = expiresAt;
        this.subject = subject;
        this.refreshToken = refreshToken;
    }

    public String getAccessToken() {
        return this.accessToken;
    }

    public Date getIssuedAt() {
        return this.issuedAt;
    }

    public Date getExpiresAt() {
        return this.expiresAt;
    }

    public String getSubject() {
        return this.subject;
    }

    public String getRefreshToken() {
        return this.refreshToken;
    }

    /*
     * the certificate values under the names the certificate dialogs use: issuer, validity and
     * SHA-1 thumbprint
     */

    public String getIssuer() {
        return this.accessToken;
    }

    public Date getValidFrom() {
        return this.issuedAt;
    }

    public Date getValidTo() {
        return this.expiresAt;
    }

    public String getThumbprint() {
        return this.refreshToken;
    }

    public String getSha1Thumbprint() {
        return this.refreshToken;
    }
}
