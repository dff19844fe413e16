package com.zenrodor.java.storage.exception;

/**
 * The requested operation couldn't be executed, because the quota was exceeded
 */
public class QuotaExceededException extends CloudStorageException {
}
