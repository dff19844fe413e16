package com.zenrodor.java.c.e.errors;

/**
 * Your request is invalid.
 *
 */
public class BadRequestException extends ApiException {
}
