/*
 * Captures a storage API failure as three values, the HTTP status code, the API error message and
 * the message id, so it can be stored and rebuilt. The public constructor reads them from a
 * StorageException. Jackson writes the annotated fields and reads them back through the private
 * creator when ErrorPersister restores a STORAGE row.
 */
package com.zenrodor.java.e.e.error;

import com.zenrodor.java.api.errors.StorageException;
import com.zenrodor.java.network.http.HttpStatus;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * error which occurs, when the storage API returns an error
 */
public class StorageError extends BaseError {
	@JsonProperty ("errorCode")
	private int errorCode;

	@JsonProperty ("apiErrorMessage")
	private String apiErrorMessage;

	@JsonProperty ("errorMessageId")
	private String errorMessageId;

	public StorageError(StorageException exception) {
		// HttpStatus.toInt turns the exception's response into the numeric code kept in errorCode.
		this(HttpStatus.toInt(exception.getResponse()), exception.getApiErrorMessage(), exception.getErrorMessageId());
	}

	@JsonCreator
	private StorageError(@JsonProperty("errorCode") int errorCode, @JsonProperty("apiErrorMessage") String apiErrorMessage, @JsonProperty("errorMessageId") String errorMessageId) {
		this.errorCode = errorCode;
		this.apiErrorMessage = apiErrorMessage;
		this.errorMessageId = errorMessageId;
	}

	public int getErrorCode() {
		return this.errorCode;
	}

	public String getApiErrorMessage() {
		return this.apiErrorMessage;
	}

	public String getErrorMessageId() {
		return this.errorMessageId;
	}
}
