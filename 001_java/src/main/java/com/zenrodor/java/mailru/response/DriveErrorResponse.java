/*
 * Jackson-mapped wrapper whose only content is the error object found under the JSON key error.
 */
package com.zenrodor.java.mailru.response;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Describes error message.
 */
public class DriveErrorResponse {
	public DriveError getError() {
		return error;
	}

	public void setError(DriveError error) {
		this.error = error;
	}

	@JsonProperty("error")
	private DriveError error;
}
