package com.zenrodor.java.storage.event.provider;

import com.zenrodor.java.callbacks.ServerUserPasswordCallback;
import com.zenrodor.java.storage.model.StorageType;

public class ProviderServerUserPasswordEvent extends ProviderEvent {

	private ServerUserPasswordCallback nodeCallback;

	public ProviderServerUserPasswordEvent(StorageType storageType, ServerUserPasswordCallback nodeCallback) {
		super(storageType);
		this.nodeCallback = nodeCallback;
	}

	public ServerUserPasswordCallback getNodeCallback() {
		return nodeCallback;
	}

}
