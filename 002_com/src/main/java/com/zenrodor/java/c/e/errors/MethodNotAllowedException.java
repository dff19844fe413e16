package com.zenrodor.java.c.e.errors;

/**
 * The request was made using an HTTP method which is not allowed for the target resource.
 *
 */
public class MethodNotAllowedException extends ApiException {
}
