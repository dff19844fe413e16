/*
 * Failure to read or write JSON (or XML) through JsonMapper: the 001 name of the parse-failure
 * exception; serialization.ParserException, which 002's parsers throw, extends it.
 */
package com.zenrodor.java.common.json;

import com.zenrodor.java.common.serialization.SerializationException;

public class JsonException extends SerializationException {
    public JsonException() {
        super();
    }

    public JsonException(String message) {
        super(message);
    }
}
