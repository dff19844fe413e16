package com.zenrodor.java.c.e.errors;

/**
 * You are not allowed to access this resource.
 *
 */
public class ForbiddenException extends ApiException {
}
