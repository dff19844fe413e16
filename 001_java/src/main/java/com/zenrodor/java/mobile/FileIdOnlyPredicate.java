/*
 * Matches a non-directory StorageItem by id; copyFile uses it to confirm the source file is in
 * parentId and keeps the match for later.
 */
package com.zenrodor.java.mobile;

import com.zenrodor.java.api.StorageItem;

import io.reactivex.functions.Predicate;

final class FileIdOnlyPredicate implements Predicate {

	private final String id;

	private FileIdOnlyPredicate(String id) {
		this.id = id;
	}

	public final boolean test(Object it) {
		return ((StorageItem)it).getId().equals(this.id) && !((StorageItem)it).isDirectory();
	}

	public static Predicate of(String id) {
		return new FileIdOnlyPredicate(id);
	}

}
