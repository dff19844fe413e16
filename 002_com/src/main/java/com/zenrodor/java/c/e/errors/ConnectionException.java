package com.zenrodor.java.c.e.errors;

/**
 * A problem with the connection to the target server occurred.
 *
 */
public class ConnectionException extends ApiException {
}
