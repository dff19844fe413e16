/*
 * Adapts KeyServerSettings to ClientStateListener: each client state passed to the listener is
 * written straight into the settings. wrap is the only way to create one, because the constructor
 * is private.
 */
package com.zenrodor.java.protection.api;

import com.zenrodor.java.server.ClientStateListener;
import com.zenrodor.java.settings.KeyServerSettings;

final class CredentialUpdater implements ClientStateListener {

	private final KeyServerSettings account;

	private CredentialUpdater(KeyServerSettings account) {
		this.account = account;
	}

	@Override
	public final void onClientStateChanged(String newClientState) {
		account.setClientState(newClientState);
	}

	public static ClientStateListener wrap(KeyServerSettings account) {
		return new CredentialUpdater(account);
	}

}
