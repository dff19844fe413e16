/*
 * Matches any StorageItem, file or directory, whose id equals the given id; findById uses it
 * within the parent's listing.
 */
package com.zenrodor.java.mobile;

import com.zenrodor.java.api.StorageItem;

import io.reactivex.functions.Predicate;

final class ItemIdPredicate implements Predicate {

	private final String id;

	private ItemIdPredicate(String id) {
		this.id = id;
	}

	public final boolean test(Object it) {
		return ((StorageItem)it).getId().equals(this.id);
	}

	public static Predicate of(String id) {
		return new ItemIdPredicate(id);
	}

}
