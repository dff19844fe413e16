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
}
