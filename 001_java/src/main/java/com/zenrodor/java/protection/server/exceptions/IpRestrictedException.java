/*
 * Sign-in failure reported by the server: sign-in is not allowed from the current IP address. The pre-session screens show the message that belongs to it.
 */
package com.zenrodor.java.protection.server.exceptions;

public class IpRestrictedException extends Exception {

    public IpRestrictedException() {
        super();
    }

    public IpRestrictedException(String message) {
        super(message);
    }

    public IpRestrictedException(String message, Throwable cause) {
        super(message, cause);
    }
}
