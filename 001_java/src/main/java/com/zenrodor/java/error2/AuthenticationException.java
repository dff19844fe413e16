/*
 * CryptoException subtype with no fields or message of its own.
 */
package com.zenrodor.java.error2;

public class AuthenticationException extends CryptoException {

}
