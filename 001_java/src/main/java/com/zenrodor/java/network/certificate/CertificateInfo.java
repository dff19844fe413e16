/*
 * Holds the descriptive fields of one certificate (issuer, validity window, subject and
 * thumbprint), set once by the constructor and only read afterward, since there are no setters.
 */
package com.zenrodor.java.network.certificate;

import java.util.Date;

public class CertificateInfo {
    private String issuer;
    private Date notValidBefore;
    private Date notValidAfter;
    private String subject;
    private String thumbprint;

    public CertificateInfo(String issuer, Date notValidBefore, Date notValidAfter, String subject, String thumbprint) {
        this.issuer = issuer;
        this.notValidBefore = notValidBefore;
        this.notValidAfter = notValidAfter;
        this.subject = subject;
        this.thumbprint = thumbprint;
    }

    public String getIssuer() {
        return this.issuer;
    }

    public Date getNotValidBefore() {
        return this.notValidBefore;
    }

    public Date getNotValidAfter() {
        return this.notValidAfter;
    }

    public String getSubject() {
        return this.subject;
    }

    public String getThumbprint() {
        return this.thumbprint;
    }

    @Override
    public String toString() {
        // Renders one "Label: value" line per field, joined by newlines with none trailing; dates
        // use Date.toString and a null field prints as "null", for example "Subject: null".
        return "Issuer: " + this.issuer + "\n" +
                "NotValidBefore: " + this.notValidBefore + "\n" +
                "NotValidAfter: " + this.notValidAfter + "\n" +
                "Subject: " + this.subject + "\n" +
                "Thumbprint: " + this.thumbprint;
    }
}
