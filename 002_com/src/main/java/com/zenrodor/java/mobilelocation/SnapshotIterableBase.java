package com.zenrodor.java.mobilelocation;

import com.zenrodor.java.mobilelocation.MobileLocation;

import java.util.Arrays;
import java.util.List;

/**
 * Base class for {@link MobileLocation} snapshot iterables.
 *
 * @param <Item> type of the items to iterate.
 */
public abstract class SnapshotIterableBase<Item> {

	protected final MobileLocation mobileLocation;

	protected List<String> ignoredNames = Arrays.asList(".DS_Store");

	/**
	 * Creates a new {@link SnapshotIterableBase} for the given {@link MobileLocation}.
	 *
	 * @param mobileLocation the {@link MobileLocation} to walk through.
	 */
	protected SnapshotIterableBase(final MobileLocation mobileLocation) {
		this.mobileLocation = mobileLocation;
	}

	/**
	 * Returns the {@link MobileLocation} associated with this iterable.
	 *
	 * @return the {@link MobileLocation} associated with this iterable.
	 */
	public MobileLocation getMobileLocation() {
		return this.mobileLocation;
	}
}
