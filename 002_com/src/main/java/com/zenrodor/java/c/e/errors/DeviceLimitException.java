package com.zenrodor.java.c.e.errors;

import com.zenrodor.java.support.StringUtils;

import java.util.Map;

/**
 * An error which occurs if the connected device limit is exceeded.
 *
 */
public class DeviceLimitException extends ApiException {
	private String error;
	private Map<String, Object> additionalInformation;
	private String deviceLimitMessage;

	public DeviceLimitException(String error, Map<String, Object> additionalInformation) {
		this.error = error;
		this.additionalInformation = additionalInformation;
		this.deviceLimitMessage = StringUtils.getString("MSG_AccConnectedToMaxDeviceNumberUnlinkOthersOrUpgrade");
	}

	@Override
	public String getMessage() {
		return this.deviceLimitMessage;
	}

	/**
	 * Gets the name of the error.
	 *
	 * @return the name of the error
	 */
	public String getError() {
		return this.error;
	}

	/**
	 * Gets additional information about the error.
	 *
	 * @return the additional information
	 */
	public Map<String, Object> getAdditionalInformation() {
		return this.additionalInformation;
	}
}
