/*
 * Maps move or copy failures to HTTP statuses. Shared-folder and ownership refusals give
 * Forbidden, and invalid path combinations give BadRequest. Source or destination failures
 * delegate to the nested lookup or write error.
 */
package com.zenrodor.java.f.e.d.a.errors;

import com.zenrodor.java.network.http.HttpStatus;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * This class represents an error that can occur during the move, copy or relocation of
 * files.
 */
public class RelocationError extends TaggedError {

	@JsonProperty("from_lookup")
	private LookupError fromLookup;

	@JsonProperty("from_write")
	private WriteConflictError fromWrite;

	@JsonProperty("to")
	private WriteConflictError to;

	@Override
	public HttpStatus getStatusCode() {
		// For example, tag "to" returns whatever the destination write error maps to, such as
		// InsufficientStorage for its "insufficient_space" tag. Unlisted tags reach the Conflict
		// fallback.
		switch (this.getTag()) {
			case "cant_copy_shared_folder":
			case "cant_nest_shared_folder":
			case "cant_transfer_ownership":
				return HttpStatus.Forbidden;

			case "duplicated_or_nested_paths":
			case "cant_move_folder_into_itself":
				return HttpStatus.BadRequest;

			case "from_lookup":
				return this.fromLookup.getStatusCode();

			case "from_write":
				return this.fromWrite.getStatusCode();

			case "to":
				return this.to.getStatusCode();

			case "too_many_files":
				return HttpStatus.PayloadTooLarge;
		}
		return HttpStatus.Conflict;
	}
}
