/*
 * Adapts LocalAuthentication to TokenCallback: the received token string is passed unchanged to
 * submitPath, which treats it as a folder path. Each callback is bound to one LocalAuthentication
 * through create.
 */
package com.zenrodor.java.ui.util.local;

import com.zenrodor.java.auth.callback.TokenCallback;

/**
 * Passes the entered path on to {@link LocalAuthentication}.
 */
final class LocalAuthCallback implements TokenCallback {

	private final LocalAuthentication auth;

	/**
	 * @param auth {@link LocalAuthentication}
	 */
	private LocalAuthCallback(LocalAuthentication auth) {
		this.auth = auth;
	}

	/**
	 * @see TokenCallback#onTokenReceived
	 */
	@Override
	public final void onTokenReceived(String token) {
		// This call works only from inside this package, because submitPath is package-private.
		this.auth.submitPath(token);
	}

	/**
	 * @param auth {@link LocalAuthentication}
	 * 
	 * @return {@link TokenCallback}
	 */
	public static TokenCallback create(LocalAuthentication auth) {
		return new LocalAuthCallback(auth);
	}
}
