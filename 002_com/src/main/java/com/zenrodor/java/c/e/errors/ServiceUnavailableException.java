package com.zenrodor.java.c.e.errors;

/**
 * The service is unavailable due to various reasons.
 *
 */
public class ServiceUnavailableException extends ServerException {
}
