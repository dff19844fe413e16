/*
 * The hash of an ad-hoc group (the sorted member ids) could not be computed or resolved.
 */
package com.zenrodor.java.core.usermanagement.exception;

public class GroupHashException extends Exception {

    public GroupHashException() {
    }
}
