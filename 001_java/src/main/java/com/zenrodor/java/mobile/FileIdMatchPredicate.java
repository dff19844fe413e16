/*
 * Matches a non-directory StorageItem with the given id; renameFile uses it to confirm the file
 * exists before the operator call.
 */
package com.zenrodor.java.mobile;

import com.zenrodor.java.api.StorageItem;

import io.reactivex.functions.Predicate;

final class FileIdMatchPredicate implements Predicate {

	private final String id;

	private FileIdMatchPredicate(String id) {
		this.id = id;
	}

	public final boolean test(Object it) {
		return ((StorageItem)it).getId().equals(this.id) && !((StorageItem)it).isDirectory();
	}

	public static Predicate of(String id) {
		return new FileIdMatchPredicate(id);
	}

}
