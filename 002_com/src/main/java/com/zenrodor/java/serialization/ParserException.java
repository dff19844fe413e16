package com.zenrodor.java.serialization;

public class ParserException extends Exception {
	public ParserException() {
		super();
	}

	public ParserException(String message) {
		super(message);
	}
}
