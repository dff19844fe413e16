package com.zenrodor.java.c.e.errors;

/**
 * The server refused the request because the media type is not supported.
 *
 */
public class UnsupportedMediaTypeException extends ApiException {
}
