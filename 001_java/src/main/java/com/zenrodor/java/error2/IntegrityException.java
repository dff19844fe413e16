/*
 * Empty CryptoException subtype, so catching CryptoException also catches it.
 */
package com.zenrodor.java.error2;

public class IntegrityException extends CryptoException {

}
