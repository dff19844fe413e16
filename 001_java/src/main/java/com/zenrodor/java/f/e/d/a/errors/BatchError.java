/*
 * Maps a batch-operation error to an HTTP status by its ".tag" value, delegating to the nested
 * error for tags that carry one.
 */
package com.zenrodor.java.f.e.d.a.errors;

import com.zenrodor.java.network.http.HttpStatus;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * This class represents an error that can occur during a batch operation.
 */
public class BatchError extends TaggedError {

	@JsonProperty("lookup_failed")
	private UploadSessionLookupError lookupFailed;

	@JsonProperty("path")
	private WriteConflictError path;

	@Override
	public HttpStatus getStatusCode() {
		switch (this.getTag()) {
			case "too_many_shared_folder_targets":
			case "too_many_write_operations":
				return HttpStatus.PayloadTooLarge;

			case "lookup_failed":
				return this.lookupFailed.getStatusCode();

			case "path":
				return this.path.getStatusCode();
		}
		// Any tag not listed above falls back to Conflict.
		return HttpStatus.Conflict;
	}
}
