/*
 * Checked exception raised when a header cannot be read, built or verified.
 */
package com.zenrodor.java.container.file.header;

public class HeaderException extends Exception {

    public HeaderException() {
    }

    public HeaderException(String message) {
        super(message);
    }
}
