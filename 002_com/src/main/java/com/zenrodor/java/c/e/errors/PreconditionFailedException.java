package com.zenrodor.java.c.e.errors;

/**
 * Precondition set by the client have failed.
 *
 */
public class PreconditionFailedException extends ApiException {
}
