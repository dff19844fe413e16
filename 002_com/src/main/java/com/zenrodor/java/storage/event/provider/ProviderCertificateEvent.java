package com.zenrodor.java.storage.event.provider;

import com.zenrodor.java.network.CertificateInfo;
import com.zenrodor.java.callbacks.CustomCertificateCallback;
import com.zenrodor.java.storage.model.StorageType;

public class ProviderCertificateEvent extends ProviderEvent {

	private CertificateInfo network;
	private CustomCertificateCallback fileCallback;

	public ProviderCertificateEvent(StorageType storageType, CertificateInfo network, CustomCertificateCallback fileCallback) {
		super(storageType);
		this.network = network;
		this.fileCallback = fileCallback;
	}

	public CertificateInfo getNetwork() {
		return network;
	}

	public CustomCertificateCallback getFileCallback() {
		return fileCallback;
	}

}
