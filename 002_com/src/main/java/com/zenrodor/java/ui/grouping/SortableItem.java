package com.zenrodor.java.ui.grouping;

import com.zenrodor.java.ui.collection.observable.Payload;

/**
 * Interface responsible for sorting items based on a key
 *
 *	@see Comparable
 */
public interface SortableItem extends Payload {


	/**
	 * @return the key the items should be sorted by
	 */
	public Comparable getKey();

	/**
	 * @return the name that should be displayed for the item (e.g. "DOWNLOAD TO" instead of "DOWNLOADTO")
	 */
	public String getName();
}
