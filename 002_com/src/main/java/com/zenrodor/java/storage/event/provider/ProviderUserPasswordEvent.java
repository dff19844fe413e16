/*
 * Wraps a user password callback in a ProviderEvent for one storage type, selected on the bus by
 * ProviderUserPasswordEventFilter.
 */
package com.zenrodor.java.storage.event.provider;

import com.zenrodor.java.callbacks.UserPasswordCallback;
import com.zenrodor.java.storage.model.StorageType;

public class ProviderUserPasswordEvent extends ProviderEvent {

	private UserPasswordCallback userPasswordCallback;

	/**
	 * The callback is kept unchecked and never replaced.
	 */
	public ProviderUserPasswordEvent(StorageType storageType, UserPasswordCallback userPasswordCallback) {
		super(storageType);
		this.userPasswordCallback = userPasswordCallback;
	}

	public UserPasswordCallback getUserPasswordCallback() {
		return userPasswordCallback;
	}

}
