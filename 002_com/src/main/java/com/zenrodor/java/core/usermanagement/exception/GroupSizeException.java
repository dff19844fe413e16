/*
 * A member cannot be added to a group (a key-holder account may not join one).
 */
package com.zenrodor.java.core.usermanagement.exception;

public class GroupSizeException extends Exception {

    public GroupSizeException() {
    }
}
