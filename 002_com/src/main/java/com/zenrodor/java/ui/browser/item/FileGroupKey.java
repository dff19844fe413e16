package com.zenrodor.java.ui.browser.item;

import com.zenrodor.java.ui.grouping.GroupKey;

import java.util.Objects;

/**
 * Group key of the file browser: the key the groupers sort and compare by (a size bound, a date,
 * a name or a mime type) and the label that the group header shows. Two keys are the same group
 * when their keys are equal; the label plays no part.
 */
public class FileGroupKey extends GroupKey {

	private final String name;

	public FileGroupKey(Comparable key, String name) {
		super(key);
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof FileGroupKey && Objects.equals(((FileGroupKey) obj).getKey(), key);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(key);
	}
}
