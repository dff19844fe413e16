package com.zenrodor.java.c.e.errors;

/**
 * Your request exceeds the API rate-limit.
 *
 */
public class RateLimitException extends ApiException {
}
