package com.zenrodor.java.c.e.errors;

/**
 * The request took too long to be executed and timed out.
 *
 */
public class RequestTimeoutException extends ServerException {
}
