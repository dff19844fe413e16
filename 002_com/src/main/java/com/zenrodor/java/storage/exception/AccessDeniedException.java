package com.zenrodor.java.storage.exception;

/**
 * The access to the requested resource was denied
 */
public class AccessDeniedException extends CloudStorageException {
}
