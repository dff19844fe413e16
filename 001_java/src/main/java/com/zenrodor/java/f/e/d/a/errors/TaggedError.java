package com.zenrodor.java.f.e.d.a.errors;

import com.zenrodor.java.network.http.HttpStatus;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * This class represents a tagged error value.
 */
public abstract class TaggedError {

	@JsonProperty(".tag")
	private String tag;

	public abstract HttpStatus getStatusCode();

	String getTag() {
		return tag;
	}
}
