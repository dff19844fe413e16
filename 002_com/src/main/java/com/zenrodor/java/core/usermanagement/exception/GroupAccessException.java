/*
 * A group cannot be left by its last owner.
 */
package com.zenrodor.java.core.usermanagement.exception;

public class GroupAccessException extends Exception {

    public GroupAccessException() {
    }
}
