/*
 * Matches a non-directory StorageItem whose name and size both equal those of the given file;
 * copyFile uses it to find the result in targetId.
 */
package com.zenrodor.java.mobile;

import com.zenrodor.java.api.StorageItem;

import io.reactivex.functions.Predicate;

final class FileNameAndKindPredicate implements Predicate {

	private final StorageItem file;

	private FileNameAndKindPredicate(StorageItem file) {
		this.file = file;
	}

	public final boolean test(Object it) {
		return ((StorageItem)it).getName().equals(this.file.getName()) && ((StorageItem)it).getSize() == this.file
				.getSize() && !((StorageItem)it).isDirectory();
	}

	public static Predicate of(StorageItem file) {
		return new FileNameAndKindPredicate(file);
	}

}
