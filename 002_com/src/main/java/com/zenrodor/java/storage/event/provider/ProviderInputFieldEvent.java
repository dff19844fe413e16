package com.zenrodor.java.storage.event.provider;

import com.zenrodor.java.callbacks.InputFieldCallback;
import com.zenrodor.java.storage.model.StorageType;

public class ProviderInputFieldEvent extends ProviderEvent {

	private InputFieldCallback itemCallback;

	public ProviderInputFieldEvent(StorageType storageType, InputFieldCallback itemCallback) {
		super(storageType);
		this.itemCallback = itemCallback;
	}

	public InputFieldCallback getItemCallback() {
		return itemCallback;
	}

}
