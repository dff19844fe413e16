package com.zenrodor.java.c.e.errors;

/**
 * The requested resource is locked.
 *
 */
public class LockedResourceException extends ServerException {
}
