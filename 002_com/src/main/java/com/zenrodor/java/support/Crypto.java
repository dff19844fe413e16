package com.zenrodor.java.support;

public interface Crypto {

	String encrypt2(String value) throws Exception;

	String decrypt(String value) throws Exception;

	/**
	 * The name JsonAuthenticatorPersister uses for encrypt2.
	 */
	default String encrypt(String value) throws Exception {
		return encrypt2(value);
	}
}
