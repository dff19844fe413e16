/*
 * Wraps an input field callback in a ProviderEvent for one storage type, matched by
 * ProviderInputFieldEventFilter on the bus.
 */
package com.zenrodor.java.storage.event.provider;

import com.zenrodor.java.callbacks.InputFieldCallback;
import com.zenrodor.java.storage.model.StorageType;

public class ProviderInputFieldEvent extends ProviderEvent {

	private InputFieldCallback inputFieldCallback;

	/**
	 * The callback is stored unchecked, so null reaches getInputFieldCallback.
	 */
	public ProviderInputFieldEvent(StorageType storageType, InputFieldCallback inputFieldCallback) {
		super(storageType);
		this.inputFieldCallback = inputFieldCallback;
	}

	public InputFieldCallback getInputFieldCallback() {
		return inputFieldCallback;
	}

}
