/*
 * CryptoException subtype that adds no state or behaviour.
 */
package com.zenrodor.java.error2;

public class KeyNotFoundException extends CryptoException {

}
