/*
 * Marker type with no members, accepted by TransferQueue's row lookups.
 */
package com.zenrodor.java.ui.grouping.operation;

public interface TransferItemLike {
}
