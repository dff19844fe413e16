/*
 * Tags the cause of a LogEntry; DEFAULT is used when none is given.
 */
package com.zenrodor.java.event;

public enum ErrorReason {
    DEFAULT,
    WEBVIEW
}
