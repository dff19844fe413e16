package com.zenrodor.java.core.keyserver.errors;

import com.zenrodor.java.c.e.errors.ApiException;

/**
 * The key server answered 503 Service Unavailable (maintenance).
 *
 */
public class KeyServerUnavailableException extends ApiException {
}
