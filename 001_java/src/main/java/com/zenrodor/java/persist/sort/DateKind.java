/*
 * Selects which date DateComparator reads.
 */
package com.zenrodor.java.persist.sort;

public enum DateKind {
    MODIFIED,
    CREATED,
    ACCESSED
}
