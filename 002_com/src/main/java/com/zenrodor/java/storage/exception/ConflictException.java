package com.zenrodor.java.storage.exception;

/**
 * The requested operation couldn't be executed because of a conflict
 */
public class ConflictException extends CloudStorageException {
}
