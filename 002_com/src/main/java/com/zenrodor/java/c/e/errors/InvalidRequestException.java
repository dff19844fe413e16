package com.zenrodor.java.c.e.errors;

/**
 * Something about the request is malformed.
 *
 */
public class InvalidRequestException extends ApiException {
}
