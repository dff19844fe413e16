/*
 * Declares a ServiceException subtype with no members of its own, so it has only Java's implicit
 * no-argument constructor.
 */
package com.zenrodor.java.exception;

public class InvalidHeaderException extends ServiceException {
}
