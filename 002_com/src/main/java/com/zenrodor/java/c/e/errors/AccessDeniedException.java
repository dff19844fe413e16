package com.zenrodor.java.c.e.errors;

/**
 * The user is not allowed to perform the requested operation.
 *
 */
public class AccessDeniedException extends ApiException {
}
