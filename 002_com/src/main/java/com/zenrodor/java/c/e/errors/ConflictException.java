package com.zenrodor.java.c.e.errors;

/**
 * Conflict when creating an entity.
 *
 */
public class ConflictException extends ApiException {
}
