/*
 * Failure to turn an object into its stored form or back; the JSON exception of common.json (JSON
 * and XML through the shared mapper, and 002's ParserException) is one.
 */
package com.zenrodor.java.common.serialization;

public class SerializationException extends Exception {
    public SerializationException() {
        super();
    }

    public SerializationException(String message) {
        super(message);
    }
}
