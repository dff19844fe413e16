package com.zenrodor.java.api.errors;

/**
 * Indicates that an exception is caused by errors in the API and is not a 
 * programming error.
 */
public interface ApiFailure {
}
