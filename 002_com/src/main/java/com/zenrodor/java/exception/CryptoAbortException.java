/*
 * Empty ServiceException subtype that differs from its sibling exceptions only by its type.
 */
package com.zenrodor.java.exception;

public class CryptoAbortException extends ServiceException {
}
