/*
 * An operation stopped because it was cancelled; the exception that a cancelled token throws
 * (package error) is one.
 */
package com.zenrodor.java.common.operation;

import com.zenrodor.java.common.task.OperationCancelledException;

public class OperationCanceledException extends OperationCancelledException {
    public OperationCanceledException() {
        super();
    }
}
