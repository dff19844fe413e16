/*
 * Selects which timestamp of an item GroupByDate reads for grouping.
 */
package com.zenrodor.java.ui.a.d.grouping;

public enum DateType {
	CREATED,
	MODIFIED,
	ACCESSED
}
