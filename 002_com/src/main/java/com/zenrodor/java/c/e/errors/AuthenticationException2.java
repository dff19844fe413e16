package com.zenrodor.java.c.e.errors;

/**
 * The user was unable to authenticate because of wrong credentials.
 *
 */
public class AuthenticationException2 extends ApiException {
}
