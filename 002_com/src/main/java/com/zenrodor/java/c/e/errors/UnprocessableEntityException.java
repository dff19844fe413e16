package com.zenrodor.java.c.e.errors;

/**
 * Too many fields in request body.
 *
 */
public class UnprocessableEntityException extends ApiException {
}
