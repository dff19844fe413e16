/*
 * Four outcome codes; the exception constructor of ProviderResultEvent sets FAILED_WITH_ERROR.
 */
package com.zenrodor.java.storage.event.provider;

public enum ProviderResultCode {
	
	SUCCEEDED, REFRESHED, CANCELLED, FAILED_WITH_ERROR

}
