/*
 * Holds the details of one certificate, fixed at construction because there are no setters:
 * issuer, subject, validity start and end, and thumbprint. Each getter returns the stored
 * reference as it is. The Date objects are handed out without copies, so a caller that mutates one
 * also changes what later getters return.
 */
package com.zenrodor.java.network;

import java.util.Date;

public class CertificateInfo {

    private String issuer;
    private Date validFrom;
    private Date validTo;
    private String subject;
    private String thumbprint;

    /**
     * Stores each argument without checks, so any of them may be null and will come back null from
     * its getters.
     */
    public CertificateInfo(String issuer, Date validFrom, Date validTo, String subject, String thumbprint) {
        this.issuer = issuer;
        this.validFrom = validFrom;
        this.validTo = validTo;
        this.subject = subject;
        this.thumbprint = thumbprint;
    }

    public String getAccessToken() {
        return this.issuer;
    }

    public Date getIssuedAt() {
        return this.validFrom;
    }

    public Date getExpiresAt() {
        return this.validTo;
    }

    public String getSubject() {
        return this.subject;
    }

    public String getRefreshToken() {
        return this.thumbprint;
    }

    /*
     * the certificate values under the names the certificate dialogs use: issuer, validity and
     * SHA-1 thumbprint
     */

    public String getIssuer() {
        return this.issuer;
    }

    public Date getValidFrom() {
        return this.validFrom;
    }

    public Date getValidTo() {
        return this.validTo;
    }

    public String getThumbprint() {
        return this.thumbprint;
    }

    /**
     * Returns the same stored value as getThumbprint.
     */
    public String getSha1Thumbprint() {
        return this.thumbprint;
    }
}
