package com.zenrodor.java.ui.grouping;

/**
 * Class that distinguishes the different groups
 *
 * @see ItemGroup
 *
 */
public abstract class GroupKey implements SortableItem {

	protected Comparable key;

	/**
	 * Constructor that creates a new GroupKey
	 *
	 * @param key
	 *            the Key that distinguishes the different groups
	 */
	public GroupKey(Comparable key) {
		this.key = key;
	}

	/**
	 * Getter Method for {@link GroupKey#key}
	 *
	 * @return the key of a Group @see {@link GroupKey#key}
	 */
	public Comparable getKey() {
		return key;
	}

	/**
	 * To differ one group from another group this method needs to be
	 * overwritten
	 */
	@Override
	public abstract String getName();

	/**
	 * Needs to be implemented @see Object#equals(Object)
	 */
	@Override
	public abstract boolean equals(Object obj);

	/**
	 * @return this
	 */
	@Override
	public Object getPayload() {
		return this;
	}
}
