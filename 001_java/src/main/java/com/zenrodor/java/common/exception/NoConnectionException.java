/*
 * The upload task's name for an operation that found no network connection (see OfflineException).
 */
package com.zenrodor.java.common.exception;

import com.zenrodor.java.common.network.OfflineException;

public class NoConnectionException extends OfflineException {
    public NoConnectionException() {
        super();
    }
}
