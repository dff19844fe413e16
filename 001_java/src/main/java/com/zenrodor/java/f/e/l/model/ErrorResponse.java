/*
 * Jackson binding for a reply whose "error" key holds one InnerError object.
 */
package com.zenrodor.java.f.e.l.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ErrorResponse {

	@JsonProperty("error")
	private InnerError error;

	public InnerError getError() {
		return error;
	}

	public void setError(InnerError error) {
		this.error = error;
	}
}
