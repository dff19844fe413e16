/*
 * A key could not be created, wrapped or unwrapped.
 */
package com.zenrodor.java.crypto.exceptions;

public class KeyException extends Exception {

    public KeyException() {
    }

    public KeyException(String message) {
        super(message);
    }
}
