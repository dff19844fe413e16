package com.zenrodor.java.storage.event.provider;

import com.zenrodor.java.callbacks.UserPasswordCallback;
import com.zenrodor.java.storage.model.StorageType;

public class ProviderUserPasswordEvent extends ProviderEvent {

	private UserPasswordCallback quotaCallback;

	public ProviderUserPasswordEvent(StorageType storageType, UserPasswordCallback quotaCallback) {
		super(storageType);
		this.quotaCallback = quotaCallback;
	}

	public UserPasswordCallback getQuotaCallback() {
		return quotaCallback;
	}

}
