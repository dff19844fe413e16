package com.zenrodor.java.storage.event.provider;

import com.zenrodor.java.callbacks.InputFieldCallback;
import com.zenrodor.java.storage.model.StorageType;

public class ProviderItemEvent extends ProviderEvent {

	private InputFieldCallback itemCallback;

	public ProviderItemEvent(StorageType storageType, InputFieldCallback itemCallback) {
		super(storageType);
		this.itemCallback = itemCallback;
	}

	public InputFieldCallback getItemCallback() {
		return itemCallback;
	}

}
