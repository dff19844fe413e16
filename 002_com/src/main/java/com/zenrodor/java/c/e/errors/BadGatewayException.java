package com.zenrodor.java.c.e.errors;

/**
 * The request was unable to be completed due to receiving an invalid response from a separate server.
 *
 */
public class BadGatewayException extends ApiException {
}
