package com.zenrodor.java.c.e.errors;

/**
 * The server cannot respond with any media type specified in the Accept header of the request.
 *
 */
public class NotAcceptableException extends ApiException {
}
