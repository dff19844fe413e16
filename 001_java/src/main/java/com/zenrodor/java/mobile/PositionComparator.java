/*
 * Orders locations by ascending order index for getAll; one shared instance is used since it holds
 * no state.
 */
package com.zenrodor.java.mobile;

import java.util.Comparator;

final class PositionComparator implements Comparator<MobileLocation> {

	private static final PositionComparator INSTANCE = new PositionComparator();

	private PositionComparator() {
	}

	public final int compare(MobileLocation o1, MobileLocation o2) {
		if (o1.getOrderIndex() < o2.getOrderIndex()) {
			return -1;
		} else if (o1.getOrderIndex() == o2.getOrderIndex()) {
			return 0;
		} else {
			return 1;
		}
	}

	public static Comparator<MobileLocation> getInstance() {
		return INSTANCE;
	}

}
