/*
 * Failure type thrown by every Parser operation, built on the shared JSON exception class.
 */
package com.zenrodor.java.serialization;

import com.zenrodor.java.common.json.JsonException;

public class ParserException extends JsonException {
	public ParserException() {
		super();
	}

	public ParserException(String message) {
		super(message);
	}
}
