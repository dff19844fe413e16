package com.zenrodor.java.f.e.d.a.errors;

import com.zenrodor.java.network.http.HttpStatus;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * This class represents a wrapped {@link LookupError} or a value without any additional
 * information.
 */
public class ResetOrPathError extends TaggedError {

	@JsonProperty("path")
	private LookupError path;

	@Override
	public HttpStatus getStatusCode() {
		switch (this.getTag()) {
			case "reset":
				return HttpStatus.InternalServerError;

			case "path":
				return this.path.getStatusCode();
		}
		return HttpStatus.Conflict;
	}
}
