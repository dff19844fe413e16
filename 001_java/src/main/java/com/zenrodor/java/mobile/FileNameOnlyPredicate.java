/*
 * Matches a non-directory StorageItem with exactly the given name, ignoring id and size;
 * findFileByName returns the first such child of the parent.
 */
package com.zenrodor.java.mobile;

import com.zenrodor.java.api.StorageItem;

import io.reactivex.functions.Predicate;

final class FileNameOnlyPredicate implements Predicate {

	private final String name;

	private FileNameOnlyPredicate(String name) {
		this.name = name;
	}

	public final boolean test(Object it) {
		return ((StorageItem)it).getName().equals(this.name) && !((StorageItem)it).isDirectory();
	}

	public static Predicate of(String name) {
		return new FileNameOnlyPredicate(name);
	}

}
