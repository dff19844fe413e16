/*
 * An operation stopped because it was cancelled; the exception that a cancelled token throws
 * (package error) is one.
 */
package com.zenrodor.java.common.operation;

public class OperationCanceledException extends Exception {
    public OperationCanceledException() {
        super();
    }
}
