/*
 * Carries a ProviderResultCode and, when built from an exception, that exception. It extends
 * StorageEvent directly, so it has no StorageType.
 */
package com.zenrodor.java.storage.event.provider;

import com.zenrodor.java.storage.event.StorageEvent;

public class ProviderResultEvent extends StorageEvent {

	private Exception error;
	private ProviderResultCode code;

	/**
	 * Leaves error null, even when the given code is FAILED_WITH_ERROR.
	 */
	public ProviderResultEvent(ProviderResultCode code) {
		this.code = code;
	}

	public ProviderResultEvent(Exception error) {
		this.code = ProviderResultCode.FAILED_WITH_ERROR;
		this.error = error;
	}

	public Exception getError() {
		return error;
	}

	public ProviderResultCode getCode() {
		return code;
	}

}
