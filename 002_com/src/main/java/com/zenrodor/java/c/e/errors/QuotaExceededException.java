package com.zenrodor.java.c.e.errors;

/**
 * The user's storage quota has been reached.
 *
 */
public class QuotaExceededException extends ServerException {
}
