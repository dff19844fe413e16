/*
 * Sign-in failure reported by the server: this device was unlinked from the account elsewhere. The pre-session screens show the message that belongs to it.
 */
package com.zenrodor.java.protection.server.exceptions;

import com.zenrodor.java.c.e.errors.ServerException;

public class DeviceUnlinkedException extends ServerException {

    public DeviceUnlinkedException() {
        super();
    }

    public DeviceUnlinkedException(String message) {
        super(message);
    }

    public DeviceUnlinkedException(String message, Throwable cause) {
        super(message, cause);
    }
}
