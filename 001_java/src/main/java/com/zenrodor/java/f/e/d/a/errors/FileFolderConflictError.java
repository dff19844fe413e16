package com.zenrodor.java.f.e.d.a.errors;

import com.zenrodor.java.network.http.HttpStatus;

/**
 * This class represents a conflict with an existing file or folder.
 */
public class FileFolderConflictError extends TaggedError {

	@Override
	public HttpStatus getStatusCode() {
		switch (this.getTag()) {
			case "file":
			case "folder":
			case "file_ancestor":
				return HttpStatus.Conflict;
		}
		return HttpStatus.Conflict;
	}
}
