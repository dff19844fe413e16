package com.zenrodor.java.e.e.error;

/**
 * error which occurs, when the item already exists
 */
public class ItemAlreadyExistsError extends BaseError {
}
