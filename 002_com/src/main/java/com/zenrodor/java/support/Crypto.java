package com.zenrodor.java.support;

/**
 * Declares string-to-string encryption and decryption, either of which may throw any checked
 * Exception.
 */
public interface Crypto {

	String encrypt(String value) throws Exception;

	String decrypt(String value) throws Exception;
}
