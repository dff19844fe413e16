/*
 * Pairs certificate details with a custom certificate callback in a ProviderEvent for one storage
 * type; ProviderCertificateEventFilter picks this type off the message bus.
 */
package com.zenrodor.java.storage.event.provider;

import com.zenrodor.java.network.CertificateInfo;
import com.zenrodor.java.callbacks.CustomCertificateCallback;
import com.zenrodor.java.storage.model.StorageType;

public class ProviderCertificateEvent extends ProviderEvent {

	private CertificateInfo certificateInfo;
	private CustomCertificateCallback certificateCallback;

	/**
	 * Arguments are stored unchecked, so null passes through to the getters; no setter replaces
	 * them later.
	 */
	public ProviderCertificateEvent(StorageType storageType, CertificateInfo certificateInfo, CustomCertificateCallback certificateCallback) {
		super(storageType);
		this.certificateInfo = certificateInfo;
		this.certificateCallback = certificateCallback;
	}

	public CertificateInfo getCertificateInfo() {
		return certificateInfo;
	}

	public CustomCertificateCallback getCertificateCallback() {
		return certificateCallback;
	}

}
