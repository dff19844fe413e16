/*
 * Binds the object under the top-level "error" key to an ErrorSummary; the field stays null when
 * that key is absent.
 */
package com.zenrodor.java.f.e.f.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ErrorResponse {

	@JsonProperty("error")
	private ErrorSummary errorSummary;

	public ErrorSummary getErrorSummary() {
		return errorSummary;
	}

	public void setErrorSummary(ErrorSummary errorSummary) {
		this.errorSummary = errorSummary;
	}
}
