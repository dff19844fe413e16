/*
 * Severity of a log entry, from Verbose up to Fatal.
 */
package com.zenrodor.java.logging;

public enum LogLevel {
    Verbose,
    Info,
    Warn,
    Error,
    Fatal,
}
