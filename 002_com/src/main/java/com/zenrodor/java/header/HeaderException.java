/*
 * Checked exception signalling an invalid or unreadable file header.
 */
package com.zenrodor.java.header;

public class HeaderException extends Exception {

	public HeaderException() {
		super();
	}

	public HeaderException(String message) {
		super(message);
	}
}
