package com.zenrodor.java.c.e.errors;

/**
 * Something went wrong in the proxy server.
 *
 */
public class ProxyException extends ServerException {
}
