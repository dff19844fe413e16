/*
 * Base for events that tag a StorageEvent with a StorageType, set once by the constructor and
 * never changed.
 */
package com.zenrodor.java.storage.event.provider;

import com.zenrodor.java.storage.event.StorageEvent;
import com.zenrodor.java.storage.model.StorageType;

public abstract class ProviderEvent extends StorageEvent {

	private StorageType storageType;
	
	public ProviderEvent(StorageType storageType) {
		this.storageType = storageType;
	}

	public StorageType getStorageType() {
		return storageType;
	}
	
}
