package com.zenrodor.java.c.e.errors;

/**
 * Too many requests have been sent.
 *
 */
public class TooManyRequestsException extends ApiException {
}
