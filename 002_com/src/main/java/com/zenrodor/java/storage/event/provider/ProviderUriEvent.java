/*
 * Carries a URI string for one storage type with a RedirectUriListener target, so a bus handler
 * gets both together; neither is checked for null.
 */
package com.zenrodor.java.storage.event.provider;

import com.zenrodor.java.callbacks.RedirectUriListener;
import com.zenrodor.java.storage.model.StorageType;

public class ProviderUriEvent extends ProviderEvent {

	private String uri;
	private RedirectUriListener target;

	public ProviderUriEvent(StorageType storageType, String uri, RedirectUriListener target) {
		super(storageType);
		this.uri = uri;
		this.target = target;
	}

	public String getUri() {
		return uri;
	}

	public RedirectUriListener getTarget() {
		return target;
	}

}
