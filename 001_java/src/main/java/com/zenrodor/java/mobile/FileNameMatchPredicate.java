/*
 * Matches a non-directory StorageItem named exactly as given, case-sensitive through
 * String.equals; renameFile uses it to find the result under the target name.
 */
package com.zenrodor.java.mobile;

import com.zenrodor.java.api.StorageItem;

import io.reactivex.functions.Predicate;

final class FileNameMatchPredicate implements Predicate {

	private final String name;

	private FileNameMatchPredicate(String name) {
		this.name = name;
	}

	public final boolean test(Object it) {
		return ((StorageItem)it).getName().equals(this.name) && !((StorageItem)it).isDirectory();
	}

	public static Predicate of(String name) {
		return new FileNameMatchPredicate(name);
	}

}
