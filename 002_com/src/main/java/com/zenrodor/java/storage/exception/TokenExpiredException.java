package com.zenrodor.java.storage.exception;

/**
 * The token used for the request has expired
 */
public class TokenExpiredException extends CloudStorageException {
}
