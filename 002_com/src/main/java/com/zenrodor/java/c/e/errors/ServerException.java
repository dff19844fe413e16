package com.zenrodor.java.c.e.errors;

/**
 * The request failed due to a server error and could be retried later.
 *
 */
public class ServerException extends ApiException {
}
