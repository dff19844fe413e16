/*
 * Orders locations by getLastUsed so getMostRecent returns the one with the greatest value; one
 * stateless shared instance.
 */
package com.zenrodor.java.mobile;

import java.util.Comparator;

final class LastAccessComparator implements Comparator<MobileLocation> {

	private static final LastAccessComparator INSTANCE = new LastAccessComparator();

	private LastAccessComparator() {
	}

	public final int compare(MobileLocation o1, MobileLocation o2) {
		return o1.getLastUsed().compareTo(o2.getLastUsed());
	}

	public static Comparator<MobileLocation> getInstance() {
		return INSTANCE;
	}

}
