/*
 * Carries a ProviderData payload for one storage type on the storage event bus. The payload is
 * stored as given, with no checks.
 */
package com.zenrodor.java.storage.event.provider;

import com.zenrodor.java.storage.callback.ProviderData;
import com.zenrodor.java.storage.model.StorageType;

public class ProviderDataEvent extends ProviderEvent {

	private ProviderData data;

	public ProviderDataEvent(StorageType storageType, ProviderData data) {
		super(storageType);
		this.data = data;
	}

	public ProviderData getData() {
		return data;
	}
}
