/*
 * JSON pair of a file name value and a flag telling whether that value is encrypted.
 */
package com.zenrodor.java.header;

import com.fasterxml.jackson.annotation.JsonProperty;

public class NameParameters {

	@JsonProperty
	boolean encrypted;

	@JsonProperty
	private String value;

	public NameParameters() {
	}

	public NameParameters(boolean encrypted, String value) {
		this.encrypted = encrypted;
		this.value = value;
	}
}
