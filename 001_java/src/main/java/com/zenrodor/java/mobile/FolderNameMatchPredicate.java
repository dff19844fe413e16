/*
 * Matches a directory StorageItem with exactly the given name; renameFolder uses it to find the
 * result under the target name in parentId.
 */
package com.zenrodor.java.mobile;

import com.zenrodor.java.api.StorageItem;

import io.reactivex.functions.Predicate;

final class FolderNameMatchPredicate implements Predicate {

	private final String name;

	private FolderNameMatchPredicate(String name) {
		this.name = name;
	}

	public final boolean test(Object it) {
		return ((StorageItem)it).getName().equals(this.name) && ((StorageItem)it).isDirectory();
	}

	public static Predicate of(String name) {
		return new FolderNameMatchPredicate(name);
	}

}
