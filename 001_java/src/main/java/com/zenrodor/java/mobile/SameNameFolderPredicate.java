/*
 * Matches a directory whose name equals the name of the given StorageItem; moveFolder uses it to
 * find the folder in the target listing.
 */
package com.zenrodor.java.mobile;

import com.zenrodor.java.api.StorageItem;

import io.reactivex.functions.Predicate;

final class SameNameFolderPredicate implements Predicate {

	private final StorageItem file;

	private SameNameFolderPredicate(StorageItem file) {
		this.file = file;
	}

	public final boolean test(Object it) {
		return ((StorageItem)it).getName().equals(this.file.getName()) && ((StorageItem)it).isDirectory();
	}

	public static Predicate of(StorageItem file) {
		return new SameNameFolderPredicate(file);
	}

}
