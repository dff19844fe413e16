/*
 * Matches a non-directory StorageItem whose name equals the stored name; existsFile uses it. An
 * item with a null name throws NullPointerException.
 */
package com.zenrodor.java.mobile;

import com.zenrodor.java.api.StorageItem;

import io.reactivex.functions.Predicate;

final class FileNameFilterPredicate implements Predicate {

	private final String name;

	private FileNameFilterPredicate(String name) {
		this.name = name;
	}

	public final boolean test(Object it) {
		return ((StorageItem)it).getName().equals(this.name) && !((StorageItem)it).isDirectory();
	}

	public static Predicate of(String name) {
		return new FileNameFilterPredicate(name);
	}

}
