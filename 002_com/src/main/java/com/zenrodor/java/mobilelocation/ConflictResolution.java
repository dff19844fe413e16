/*
 * The choices a handler can pass on when a conflict occurs.
 */
package com.zenrodor.java.mobilelocation;

public enum ConflictResolution {
    MERGE,
    RENAME,
    OVERWRITE,
    SKIP,
    RETRY
}
