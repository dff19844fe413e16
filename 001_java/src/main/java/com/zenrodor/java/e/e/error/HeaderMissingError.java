package com.zenrodor.java.e.e.error;

/**
 * error which occurs, when the header is missing
 */
public class HeaderMissingError extends BaseError {
}
