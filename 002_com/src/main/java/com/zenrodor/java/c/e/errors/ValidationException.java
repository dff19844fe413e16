package com.zenrodor.java.c.e.errors;

/**
 * A validation error occurred.
 *
 */
public class ValidationException extends ApiException {
}
