/*
 * Empty checked subtype of CryptoException, caught by CryptoException handlers.
 */
package com.zenrodor.java.error2;

public class UnsupportedFormatException extends CryptoException {

}
