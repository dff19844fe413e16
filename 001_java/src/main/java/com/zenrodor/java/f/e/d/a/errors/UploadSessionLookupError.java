package com.zenrodor.java.f.e.d.a.errors;

import com.zenrodor.java.network.http.HttpStatus;

/**
 * This class represents an error that can occur when looking up an upload session.
 */
public class UploadSessionLookupError extends TaggedError {

	@Override
	public HttpStatus getStatusCode() {
		switch (this.getTag()) {
			case "not_found":
				return HttpStatus.NotFound;

			case "incorrect_offset":
			case "not_closed":
			case "closed":
				return HttpStatus.BadRequest;
		}
		return HttpStatus.Conflict;
	}
}
