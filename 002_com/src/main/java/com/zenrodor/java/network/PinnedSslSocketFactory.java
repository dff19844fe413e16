/*
 * Builds HttpClient TLS socket factories that either pin server certificates and host names
 * through a ThumbprintVerifier or fall back to the platform's default context. create is the only
 * way to get an instance; it wires the verifier into a TrustStrategy and a HostnameVerifier. On
 * every socket, prepareSocket narrows the enabled cipher suites and protocols through
 * selectCipherSuites and selectProtocols. Both selectors compute their list once from the first
 * socket's defaults and cache it in static volatile fields shared by all instances.
 */
package com.zenrodor.java.network;

import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.serialization.ParserException;
import com.zenrodor.java.serialization.Parsers;

import cz.msebera.android.httpclient.conn.ssl.DefaultHostnameVerifier;
import cz.msebera.android.httpclient.conn.ssl.SSLConnectionSocketFactory;
import cz.msebera.android.httpclient.conn.ssl.TrustStrategy;
import cz.msebera.android.httpclient.ssl.SSLContextBuilder;

import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

public class PinnedSslSocketFactory extends SSLConnectionSocketFactory {
	private static final String AES_ALGORITHM = "AES";
	private static final String TLS = "TLS";
	private static final String SSL = "SSL";

	/**
	 * preferred cipher suites
	 */
	private static final List<String> STRONG_CIPHER_SUITES = Arrays.asList("TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256",
		"TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256",
		"TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384",
		"TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384",
		"TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256",
		"TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256",
		"TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA",
		"TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA",
		"TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384",
		"TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA384",
		"TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA",
		"TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA",
		"TLS_ECDHE_RSA_WITH_3DES_EDE_CBC_SHA",
		"TLS_ECDHE_ECDSA_WITH_3DES_EDE_CBC_SHA",

		// backup cipher suites
		"TLS_RSA_WITH_AES_128_GCM_SHA256",
		"TLS_RSA_WITH_AES_256_GCM_SHA384",

		"TLS_RSA_WITH_AES_128_CBC_SHA256",
		"TLS_RSA_WITH_AES_256_CBC_SHA256",
		"TLS_RSA_WITH_AES_128_CBC_SHA",
		"TLS_RSA_WITH_AES_256_CBC_SHA",

		"TLS_SRP_SHA_RSA_WITH_AES_256_CBC_SHA",
		"TLS_SRP_SHA_WITH_AES_256_CBC_SHA",

		"TLS_DH_RSA_WITH_AES_256_GCM_SHA384",
		"TLS_DH_RSA_WITH_AES_256_CBC_SHA256",
		"TLS_DH_RSA_WITH_AES_256_CBC_SHA",

		"TLS_SRP_SHA_RSA_WITH_AES_128_CBC_SHA",
		"TLS_SRP_SHA_WITH_AES_128_CBC_SHA",

		"TLS_DH_RSA_WITH_AES_128_GCM_SHA256",
		"TLS_DH_RSA_WITH_AES_128_CBC_SHA256",
		"TLS_DH_RSA_WITH_AES_128_CBC_SHA",

		"TLS_RSA_WITH_3DES_EDE_CBC_SHA",
		"TLS_DH_RSA_WITH_CAMELLIA_256_CBC_SHA",

		"TLS_RSA_WITH_CAMELLIA_256_CBC_SHA",
		"TLS_DH_RSA_WITH_CAMELLIA_128_CBC_SHA",
		"TLS_RSA_WITH_CAMELLIA_128_CBC_SHA"
		);
	/**
	 * preferred protocols
	 */
	private static final List<String> PROTOCOLS = Arrays.asList("TLSv1.2",
		"TLSv1.1",
		"TLSv1");
	/**
	 * These are the caches for selectCipherSuites and selectProtocols respectively. Each stays
	 * null until a socket reporting a non-null list is prepared, and is then reused for every
	 * socket of every instance. volatile makes the cached array visible across threads.
	 */
	private static volatile String[] enabledCipherSuites;
	private static volatile String[] enabledProtocols;

	/**
     * creates a safe socket factory from thumbprintVerifier
     * @return pinned socket factory, default socket factory if thumbprintVerifier is not provided or its context cannot be built
     */
	public static PinnedSslSocketFactory create(final ThumbprintVerifier verifier, final CertificateCallback callback) {
		if (verifier != null) {
			// The strategy runs the optional callback first, then the thumbprint check. Within
			// SSLContextBuilder's wrapping, true accepts the chain with no further checks, while
			// false passes it on to the default trust managers.
			final TrustStrategy strategy = new TrustStrategy() {
				@Override
				public boolean isTrusted(final X509Certificate[] chain, final String authType) {
					try {
						if (callback != null) {
							callback.check(chain);
						}

						return verifier.verifyCertificates(chain);
					} catch (final CertificateException e) {
						// A CertificateException from the callback or from thumbprint computation
						// is logged and counts as not pinned.
						Logger.getNetwork().errorWithThrowable("default-secure-ssl-socket-factory create | ssl-verifier certificate check", e);

						return false;
					}
				}
			};

			// The session is ignored; a host name passes only if it is listed in the verifier's
			// allowed hosts.
			final HostnameVerifier hostnameVerifier = new HostnameVerifier() {
				@Override
				public boolean verify(final String hostname, final SSLSession session) {
					return verifier.verifyHost(hostname);
				}
			};

			try {
				final SSLContext sslContext = SSLContextBuilder
					.create()
					.loadTrustMaterial(strategy)
					.build();

				return new PinnedSslSocketFactory(sslContext, hostnameVerifier);
			} catch (final Exception e) {
				Logger.getNetwork().errorWithThrowable("default-secure-ssl-socket-factory create | ssl-verifier ssl-context", e);
			}
		}

        try {
            SSLContext context;
			try {
				// Default is the platform's preinitialized context; TLS is requested only if that
				// name is not offered.
				context = SSLContext.getInstance("Default");
			} catch (final NoSuchAlgorithmException e) {
				context = SSLContext.getInstance(TLS);
			}

            return new PinnedSslSocketFactory(context, new DefaultHostnameVerifier());
        } catch (final NoSuchAlgorithmException e) {
			Logger.getNetwork().errorWithThrowable("default-secure-ssl-socket-factory create | tls ssl-context", e);
            // Reached only when neither context name is available, and turns the failure into an
            // unchecked exception for callers.
            throw new IllegalStateException(e);
        }
    }

	private PinnedSslSocketFactory(final SSLContext sslContext, final HostnameVerifier hostnameVerifier) {
		// Passes the cached static arrays as they stand, and they are null before the first socket
		// has been prepared. prepareSocket sets both lists on each socket regardless.
		super(sslContext.getSocketFactory(), enabledProtocols, enabledCipherSuites, hostnameVerifier);
	}

	/**
	 * Keeps the system protocols that appear in PROTOCOLS, in the system's order, e.g. [SSLv3,
	 * TLSv1, TLSv1.2] gives [TLSv1, TLSv1.2]. If none match, it keeps every protocol not starting
	 * with SSL instead, e.g. [SSLv3, TLSv1.3] gives [TLSv1.3].
	 */
	private static String[] selectProtocols(final String[] systemProtocols) {
		// The list is computed only while the cache is empty. Later calls return the first result
		// and ignore their argument, so sockets with different defaults still get the same list.
		if (enabledProtocols == null) {
			if (systemProtocols != null) {
				final List<String> available = new ArrayList<String>();
				for (final String systemProtocol : systemProtocols) {
					if (PROTOCOLS.contains(systemProtocol)) {
						available.add(systemProtocol);
					}
				}

				if (available.isEmpty()) {
					for (final String systemProtocol : systemProtocols) {
						if (!systemProtocol.startsWith(SSL)) {
							available.add(systemProtocol);
						}
					}
				}

				// A null system list leaves the cache null, so the next call computes again.
				enabledProtocols = available.toArray(new String[available.size()]);
			}

			// logging
			try {
				final Map<String, Object> data = new HashMap<String, Object>();
				data.put("system", systemProtocols);
				data.put("available", enabledProtocols);

				Logger.getNetwork().infoWithData("default-secure-ssl-socket-factory get-available-protocols", Parsers.json.toJson(data));
			} catch (final ParserException e) {
				final StringBuilder protocols = new StringBuilder();
				protocols.append("------- SYSTEM -------");
				protocols.append("\n");
				protocols.append(Arrays.toString(systemProtocols));
				protocols.append("\n");
				protocols.append("------- AVAILABLE -------");
				protocols.append("\n");
				protocols.append(Arrays.toString(enabledProtocols));

				Logger.getNetwork().infoWithData("default-secure-ssl-socket-factory get-available-protocols", protocols.toString());
			}
		}

		return enabledProtocols;
	}

	/**
	 * Keeps the system suites found in STRONG_CIPHER_SUITES, in system order. If none are listed,
	 * nothing is dropped: suites containing AES but not SSL move to the front and the rest follow.
	 * For example, system [X_AES, Y, SSL_Z_AES, W_AES] gives [X_AES, W_AES, Y, SSL_Z_AES].
	 */
	private static String[] selectCipherSuites(final String[] systemCipherSuites) {
		if (enabledCipherSuites == null) {
			if (systemCipherSuites != null) {
				final List<String> available = new ArrayList<String>();

				for (final String systemCipherSuite : systemCipherSuites) {
					if (STRONG_CIPHER_SUITES.contains(systemCipherSuite)) {
						available.add(systemCipherSuite);
					}
				}

				if (available.isEmpty()) {
					// add default with AES first
					for (final String cipher : systemCipherSuites) {
						// SSL is matched as an uppercase substring, so suite names with an SSL_
						// prefix are not moved forward.
						if (cipher.contains(AES_ALGORITHM) && !cipher.contains(SSL)) {
							available.add(cipher);
						}
					}

					// add the rest as well
					for (final String cipher : systemCipherSuites) {
						// contains skips the suites already added, so no suite appears twice.
						if (!available.contains(cipher)) {
							available.add(cipher);
						}
					}
				}

				enabledCipherSuites = available.toArray(new String[available.size()]);
			}

			// logging
			try {
				final Map<String, Object> data = new HashMap<String, Object>();
				data.put("system", systemCipherSuites);
				data.put("available", enabledCipherSuites);

				Logger.getNetwork().infoWithData("default-secure-ssl-socket-factory get-available-cipher-suites", Parsers.json.toJson(data));
			} catch (final ParserException e) {
				final StringBuilder cipherSuites = new StringBuilder();
				cipherSuites.append("------- SYSTEM -------");
				cipherSuites.append("\n");
				cipherSuites.append(Arrays.toString(systemCipherSuites));
				cipherSuites.append("\n");
				cipherSuites.append("------- AVAILABLE -------");
				cipherSuites.append("\n");
				cipherSuites.append(Arrays.toString(enabledCipherSuites));

				Logger.getNetwork().infoWithData("default-secure-ssl-socket-factory get-available-cipher-suites", cipherSuites.toString());
			}
		}

		return enabledCipherSuites;
	}

	@Override
	protected void prepareSocket(final SSLSocket socket) {
		// set cipher suites
		final String[] cipherSuites = selectCipherSuites(socket.getEnabledCipherSuites());
		socket.setEnabledCipherSuites(cipherSuites);

		// set protocols
		final String[] protocols = selectProtocols(socket.getEnabledProtocols());
		socket.setEnabledProtocols(protocols);
	}
}
