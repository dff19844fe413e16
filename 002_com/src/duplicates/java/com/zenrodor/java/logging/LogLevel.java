/*
 * Severity stored in each entry's Type field; Logger produces every level except Fatal.
 */
package com.zenrodor.java.logging;

public enum LogLevel {
    Verbose,
    Info,
    Warn,
    Error,
    Fatal
}
