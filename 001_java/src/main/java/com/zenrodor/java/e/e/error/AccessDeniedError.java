package com.zenrodor.java.e.e.error;

/**
 * error which occurs, when access was denied
 */
public class AccessDeniedError extends BaseError {
}
