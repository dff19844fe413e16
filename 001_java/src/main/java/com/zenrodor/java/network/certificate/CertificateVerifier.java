/*
 * Checks a server's identity against two allow-lists fixed at construction: exact host names, and
 * certificate thumbprints computed by NetworkUtil.getThumbprint. isHostAllowed only answers yes or
 * no, while verifyThumbprints reports rejection by throwing CertificateException.
 */
package com.zenrodor.java.network.certificate;

import com.zenrodor.java.network.http.NetworkUtil;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

public class CertificateVerifier {
    private String[] allowedHosts;
    private String[] allowedThumbprints;

    public CertificateVerifier(String[] allowedHosts, String[] allowedThumbprints) {
        this.allowedHosts = allowedHosts;
        this.allowedThumbprints = allowedThumbprints;
    }

    /**
     * Uses String.equals, so the match is exact and case-sensitive, and "Example.com" does not
     * match "example.com"; a null allowedHosts array means no host is allowed.
     */
    public boolean isHostAllowed(String hostname) {
        boolean isAllowed = false;

        if(null != this.allowedHosts) {
            for (String allowedHost : this.allowedHosts) {
                if (hostname.equals(allowedHost)) {
                    isAllowed = true;
                    break;
                }
            }
        }

        return isAllowed;
    }

    /**
     * Each computed thumbprint is a 40-character uppercase hex SHA-1 string, so allowed entries
     * must be in that same form to match; lowercase or colon-separated entries never do. A null
     * allowedThumbprints array or an empty chain always ends in the exception.
     */
    public void verifyThumbprints(X509Certificate[] certificates) throws CertificateException {
        String[] thumbprints = new String[certificates.length];
        for(int i = 0; i < certificates.length; i++) {
            thumbprints[i] = NetworkUtil.getThumbprint(certificates[i]);
        }

        boolean isAllowed = false;

        // the chain is accepted as soon as any certificate in it matches an allowed thumbprint
        for(String thumbprint : thumbprints) {
            if(isAllowed) {
                break;
            }

            if(null != this.allowedThumbprints) {
                for(String allowedThumbprint : this.allowedThumbprints) {
                    if(allowedThumbprint.equals(thumbprint)) {
                        isAllowed = true;
                        break;
                    }
                }
            }
        }

        if(!isAllowed) {
            throw new CertificateException("Could not verify SSL certificate chain");
        }
    }
}
