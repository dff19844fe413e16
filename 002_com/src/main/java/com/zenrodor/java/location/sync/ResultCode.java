package com.zenrodor.java.location.sync;

/**
 * Enum representing the result state of mobile location tasks.
 */
public enum ResultCode {
    SUCCEEDED, REFRESHED, CANCELLED, FAILED_WITH_ERROR;
}
