/*
 * Empty checked exception that extends CryptoException without any members.
 */
package com.zenrodor.java.error2;

public class ValidationException extends CryptoException {

}
