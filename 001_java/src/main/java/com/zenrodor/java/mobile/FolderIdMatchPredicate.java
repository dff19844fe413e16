/*
 * Matches a directory StorageItem with the given id; renameFolder uses it to confirm the folder
 * exists in parentId before the operator call.
 */
package com.zenrodor.java.mobile;

import com.zenrodor.java.api.StorageItem;

import io.reactivex.functions.Predicate;

final class FolderIdMatchPredicate implements Predicate {

	private final String id;

	private FolderIdMatchPredicate(String id) {
		this.id = id;
	}

	public final boolean test(Object it) {
		return ((StorageItem)it).getId().equals(this.id) && ((StorageItem)it).isDirectory();
	}

	public static Predicate of(String id) {
		return new FolderIdMatchPredicate(id);
	}

}
