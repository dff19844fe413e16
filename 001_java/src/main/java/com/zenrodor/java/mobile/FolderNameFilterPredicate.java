/*
 * Matches a directory StorageItem with exactly the given name; existsFolder reports true once any
 * listing of the parent contains such an item.
 */
package com.zenrodor.java.mobile;

import com.zenrodor.java.api.StorageItem;

import io.reactivex.functions.Predicate;

final class FolderNameFilterPredicate implements Predicate {

	private final String name;

	private FolderNameFilterPredicate(String name) {
		this.name = name;
	}

	public final boolean test(Object it) {
		return ((StorageItem)it).getName().equals(this.name) && ((StorageItem)it).isDirectory();
	}

	public static Predicate of(String name) {
		return new FolderNameFilterPredicate(name);
	}

}
