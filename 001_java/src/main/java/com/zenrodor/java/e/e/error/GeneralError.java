package com.zenrodor.java.e.e.error;

/**
 * default error
 */
public class GeneralError extends BaseError {
}
