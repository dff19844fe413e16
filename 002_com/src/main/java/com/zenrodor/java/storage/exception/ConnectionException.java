package com.zenrodor.java.storage.exception;

/**
 * The connection to the storage provider got interrupted
 */
public class ConnectionException extends CloudStorageException {
}
