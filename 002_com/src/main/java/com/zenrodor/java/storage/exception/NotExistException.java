package com.zenrodor.java.storage.exception;

/**
 * The requested resource does not exist
 */
public class NotExistException extends CloudStorageException {
}
