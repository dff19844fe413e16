/*
 * Maps failures when writing to a path to HTTP statuses. The "conflict" tag is delegated to a
 * nested file/folder conflict error, and unlisted tags fall back to Conflict.
 */
package com.zenrodor.java.f.e.d.a.errors;

import com.zenrodor.java.network.http.HttpStatus;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * This class represents an error that can occur when writing to a path.
 */
public class WriteConflictError extends TaggedError {

	@JsonProperty("conflict")
	private FileFolderConflictError conflict;

	@Override
	public HttpStatus getStatusCode() {
		switch (this.getTag()) {
			case "conflict":
				// For this tag the nested conflict error decides the status.
				return this.conflict.getStatusCode();

			case "disallowed_name":
				return HttpStatus.NotAcceptable;

			case "insufficient_space":
				return HttpStatus.InsufficientStorage;

			case "team_folder":
			case "no_write_permission":
				return HttpStatus.Unauthorized;

			case "malformed_path":
				return HttpStatus.BadRequest;
		}

		return HttpStatus.Conflict;
	}
}
