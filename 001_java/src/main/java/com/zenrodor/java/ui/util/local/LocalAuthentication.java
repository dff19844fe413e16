/*
 * Lets a local folder act as a storage root. Logout publishes an error event for the local storage
 * type carrying a LocalAuthCallback, and the string that callback later receives is checked as a
 * path by submitPath. An existing path becomes rootId and the completion listener is told of
 * success; otherwise the listener gets an InvalidInputException. Jackson wraps the instance under
 * the type name local and restores rootId through the annotated constructor.
 */
package com.zenrodor.java.ui.util.local;

import com.zenrodor.java.api.errors.InvalidInputException;
import com.zenrodor.java.file.LocalFile;
import com.zenrodor.java.storage.model.StorageType;
import com.zenrodor.java.local.LocalAuthenticator;
import com.zenrodor.java.task.CancelToken;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;

/**
 * Local authentication that asks for a local root path and accepts it if it exists.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.WRAPPER_OBJECT, property = "type")
@JsonTypeName("local")
public class LocalAuthentication extends LocalAuthenticator {

	public LocalAuthentication() {

	}

	/**
	 * Jackson uses this constructor on deserialisation, filling rootId from the rootId property.
	 */
	@JsonCreator
	public LocalAuthentication(@JsonProperty("rootId") String rootId) {
		this.rootId = rootId;
	}

	@Override
	public void logout(CancelToken cancelToken) {
		// A new LocalAuthCallback bound to this instance goes with the event, so an answer to it
		// reaches submitPath on this object.
		publishErrorEvent(StorageType.LOCAL, LocalAuthCallback.create(this));
	}

	/**
	 * authCompletionListener must be set before this runs, or the call dereferences null.
	 */
	final void submitPath(String path) {
		LocalFile file = LocalFile.fromPath(path);

		if (file.exists()) {
			// rootId is taken from file.getPath(), not from the raw input string.
			this.rootId = file.getPath();
			this.authCompletionListener.onAuthenticationSuccess();
		} else {
			// Any path that does not exist is reported as a failure, and rootId keeps its earlier
			// value.
			this.authCompletionListener.onAuthenticationFailure(new InvalidInputException("input check failed"));
		}
	}
}
