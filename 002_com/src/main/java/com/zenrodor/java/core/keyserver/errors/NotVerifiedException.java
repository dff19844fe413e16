package com.zenrodor.java.core.keyserver.errors;

import com.zenrodor.java.c.e.errors.ApiException;

/**
 * The account's e-mail address is not verified yet (the key server's "not_verified").
 *
 */
public class NotVerifiedException extends ApiException {
}
