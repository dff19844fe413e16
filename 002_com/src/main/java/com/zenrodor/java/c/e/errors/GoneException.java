package com.zenrodor.java.c.e.errors;

/**
 * An expired resource is no longer available.
 *
 */
public class GoneException extends ApiException {
}
