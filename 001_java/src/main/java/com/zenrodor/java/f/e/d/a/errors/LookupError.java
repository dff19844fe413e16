package com.zenrodor.java.f.e.d.a.errors;

import com.zenrodor.java.network.http.HttpStatus;

/**
 * This class represents an error that can occur when looking up a file or folder.
 */
public class LookupError extends TaggedError {

	@Override
	public HttpStatus getStatusCode() {
		switch (this.getTag()) {
			case "malformed_path":
			case "not_file":
			case "invalid_path_root":
			case "not_folder":
				return HttpStatus.UnprocessableEntity;

			case "not_found":
				return HttpStatus.NotFound;

			case "restricted_content":
				return HttpStatus.Forbidden;
		}
		return HttpStatus.Conflict;
	}
}
