/*
 * Wraps a lookup error read from the "path" JSON field and reports that nested error's HTTP
 * status, whatever its own tag is.
 */
package com.zenrodor.java.f.e.d.a.errors;

import com.zenrodor.java.network.http.HttpStatus;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * This class represents a wrapped {@link LookupError}.
 */
public class PathLookupError extends TaggedError {

	@JsonProperty("path")
	private LookupError path;

	@Override
	public HttpStatus getStatusCode() {
		return this.path.getStatusCode();
	}
}
