/*
 * Empty CryptoException subtype, so catching CryptoException also catches it.
 */
package com.zenrodor.java.error2;

public class InvalidDataException extends CryptoException {

}
