package com.zenrodor.java.e.e.error;

/**
 * error which occurs, when no internet connection is available
 */
public class NoInternetError extends BaseError {
}
