/*
 * A task's operation stopped because it was cancelled; OperationCanceledException, and with it
 * the exception a cancelled token throws, is one.
 */
package com.zenrodor.java.common.task;

public class OperationCancelledException extends Exception {
    public OperationCancelledException() {
        super();
    }
}
