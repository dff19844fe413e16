/*
 * Lists sort orders, each carrying a fixed integer code from 0 to 12 in declaration order, which
 * getValue returns.
 */
package com.zenrodor.java.e.view;

public enum SortType {
	AZ(0), ZA(1), MODIFIED_NEW(2), MODIFIED_OLD(3), CREATED_NEW(4), CREATED_OLD(5), ACCESSED_NEW(6), ACCESSED_OLD(7), SIZE_BIG(8), SIZE_SMALL(9), ENCRYPTED(10), UNENCRYPTED(11), TYPE(12);
	
	private int value;

	SortType(int value) {
		this.value = value;
	}

	public final int getValue() {
		return value;
	}
}
