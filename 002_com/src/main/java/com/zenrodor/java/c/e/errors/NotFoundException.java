package com.zenrodor.java.c.e.errors;

/**
 * The entity you tried to access could not be found.
 *
 */
public class NotFoundException extends ApiException {
}
