package com.zenrodor.java.storage.exception;

/**
 * The storage provider returned an internal server error
 */
public class ServerErrorException extends CloudStorageException {
}
