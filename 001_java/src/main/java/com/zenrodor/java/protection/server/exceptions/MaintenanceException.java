/*
 * Sign-in failure reported by the server: the server is down for maintenance. The pre-session screens show the message that belongs to it.
 */
package com.zenrodor.java.protection.server.exceptions;

import com.zenrodor.java.c.e.errors.ServerException;

public class MaintenanceException extends ServerException {

    public MaintenanceException() {
        super();
    }

    public MaintenanceException(String message) {
        super(message);
    }

    public MaintenanceException(String message, Throwable cause) {
        super(message, cause);
    }
}
