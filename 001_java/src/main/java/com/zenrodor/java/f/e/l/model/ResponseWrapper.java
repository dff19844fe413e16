package com.zenrodor.java.f.e.l.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Container class for response element
 */
public class ResponseWrapper {

	@JsonProperty("d")
	private ResponseData data;

	public ResponseData getD() {
		return data;
	}
}
