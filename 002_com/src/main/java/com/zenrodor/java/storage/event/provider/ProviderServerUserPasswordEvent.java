/*
 * Wraps a server user password callback in a ProviderEvent for one storage type;
 * ProviderServerUserPasswordEventFilter lets handlers subscribe to this type alone.
 */
package com.zenrodor.java.storage.event.provider;

import com.zenrodor.java.callbacks.ServerUserPasswordCallback;
import com.zenrodor.java.storage.model.StorageType;

public class ProviderServerUserPasswordEvent extends ProviderEvent {

	private ServerUserPasswordCallback serverUserPasswordCallback;

	/**
	 * No null check is made, and no setter replaces the callback afterwards.
	 */
	public ProviderServerUserPasswordEvent(StorageType storageType, ServerUserPasswordCallback serverUserPasswordCallback) {
		super(storageType);
		this.serverUserPasswordCallback = serverUserPasswordCallback;
	}

	public ServerUserPasswordCallback getServerUserPasswordCallback() {
		return serverUserPasswordCallback;
	}

}
