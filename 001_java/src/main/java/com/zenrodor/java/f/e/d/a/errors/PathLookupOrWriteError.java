/*
 * Chooses between a nested lookup error and a nested write-conflict error by tag, and returns the
 * chosen error's HTTP status.
 */
package com.zenrodor.java.f.e.d.a.errors;

import com.zenrodor.java.network.http.HttpStatus;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * This class represents a wrapped {@link LookupError} or {@link WriteConflictError}.
 */
public class PathLookupOrWriteError extends TaggedError {

	@JsonProperty("path_lookup")
	private LookupError pathLookup;

	@JsonProperty("path_write")
	private WriteConflictError pathWrite;

	@Override
	public HttpStatus getStatusCode() {
		if ("path_lookup".equals(this.getTag())) return this.pathLookup.getStatusCode();
		// Every tag other than "path_lookup" is handled as a write error.
		return this.pathWrite.getStatusCode();
	}
}
