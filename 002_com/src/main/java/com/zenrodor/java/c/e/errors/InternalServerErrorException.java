package com.zenrodor.java.c.e.errors;

/**
 * Internal server error.
 *
 */
public class InternalServerErrorException extends ApiException {
}
