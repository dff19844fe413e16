/*
 * Base for error entries on the LogSink error stream, pairing an exception with an ErrorReason;
 * the one-argument constructor picks DEFAULT.
 */
package com.zenrodor.java.event;

public abstract class LogEntry {

    private Exception exception;
    private ErrorReason reason;

    protected LogEntry(Exception exception) {
        this(exception, ErrorReason.DEFAULT);
    }

    protected LogEntry(Exception exception, ErrorReason reason) {
        this.exception = exception;
        this.reason = reason;
    }

    public Exception getException() {
        return exception;
    }

    public ErrorReason getReason() {
        return reason;
    }
}
