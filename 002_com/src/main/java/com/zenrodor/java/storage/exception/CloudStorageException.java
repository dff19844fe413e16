package com.zenrodor.java.storage.exception;

/**
 * Thrown by the storage operators to indicate problems during the handling
 */
public class CloudStorageException extends Exception {
}
