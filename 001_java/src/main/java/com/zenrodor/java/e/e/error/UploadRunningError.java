package com.zenrodor.java.e.e.error;

/**
 * error which occurs, when an upload is already running for this file
 */
public class UploadRunningError extends BaseError {
}
