/*
 * Checked base exception with no members, extended by CryptoAbortException, CryptoFailureException
 * and InvalidHeaderException.
 */
package com.zenrodor.java.exception;

public class ServiceException extends Exception {
}
