/*
 * Matches a directory StorageItem with exactly the given name, ignoring id; the three-argument
 * createFolder uses it to return the folder from parentId's listing.
 */
package com.zenrodor.java.mobile;

import com.zenrodor.java.api.StorageItem;

import io.reactivex.functions.Predicate;

final class FolderNameOnlyPredicate implements Predicate {

	private final String name;

	private FolderNameOnlyPredicate(String name) {
		this.name = name;
	}

	public final boolean test(Object it) {
		return ((StorageItem)it).getName().equals(this.name) && ((StorageItem)it).isDirectory();
	}

	public static Predicate of(String name) {
		return new FolderNameOnlyPredicate(name);
	}

}
