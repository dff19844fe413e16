package com.zenrodor.java.c.e.errors;

/**
 * Request payload too large
 *
 */
public class PayloadTooLargeException extends ApiException {
}
