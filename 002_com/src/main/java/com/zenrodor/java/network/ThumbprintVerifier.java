/*
 * Compares host names and certificate thumbprints against fixed lists. A host must equal an
 * allowed host, and a chain passes if any certificate's thumbprint equals an allowed one. After
 * each check, an optional TrustSettings listener receives the allowed list, the checked values and
 * the result.
 */
package com.zenrodor.java.network;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * checks host names and certificate thumbprints against allowed lists
 */
public class ThumbprintVerifier {
	private String[] allowedHosts;
	private String[] allowedThumbprints;
	private TrustSettings listener;

	public ThumbprintVerifier(final String[] allowedHosts, final String[] allowedThumbprints) {
		this.allowedHosts = allowedHosts;
		this.allowedThumbprints = allowedThumbprints;
	}

	public void setListener(final TrustSettings listener) {
		this.listener = listener;
	}

	public boolean verifyHost(final String host) {
		boolean verified = false;

		if (this.allowedHosts != null) {
			for (final String allowedHost : this.allowedHosts) {
				// The comparison is exact and case-sensitive. A null allowedHosts rejects every
				// host, and a null host throws when there is any allowed host to compare.
				if (host.equals(allowedHost)) {
					verified = true;
					break;
				}
			}
		}

		if (this.listener != null) {
			this.listener.setHostsAllowed(this.allowedHosts);
			this.listener.setHostChecked(host);
			this.listener.setHostVerified(verified);
		}

		return verified;
	}

	/**
	 * compares cert array to trusted allowedThumbprints
	 * @param certificates the certificates to compare
	 * @return true if match was found
	 * @throws CertificateException
	 */
	public boolean verifyCertificates(final X509Certificate[] certificates) throws CertificateException {
		boolean verified = false;

		// Thumbprints are computed for the whole chain before matching, so the listener sees all
		// of them even when the first one matches.
		final String[] thumbprints = new String[certificates.length];
		for (int i = 0; i < certificates.length; i++) {
			thumbprints[i] = CertificateUtils.getThumbprint(certificates[i]);
		}

		// check hashes
		for (final String hash : thumbprints) {
			// Stops at the first matching certificate; with a null allowedThumbprints nothing
			// matches and the result is false.
			if (verified) {
				break;
			}

			if (this.allowedThumbprints != null) {
				for (final String allowedHash : this.allowedThumbprints) {
					if (allowedHash.equals(hash)) {
						verified = true;

						break;
					}
				}
			}
		}

		if (this.listener != null) {
			this.listener.setThumbprintsAllowed(this.allowedThumbprints);
			this.listener.setThumbprintsChecked(thumbprints);
			this.listener.setThumbprintVerified(verified);
		}

		return verified;
	}
}
