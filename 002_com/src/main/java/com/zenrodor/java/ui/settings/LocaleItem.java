/*
 * Language entry for a settings list. It displays and sorts by the string StringUtils.getString
 * returns for localizedNameKey, and it stores the region code, native name and index as given.
 */
package com.zenrodor.java.ui.settings;

import com.zenrodor.java.support.StringUtils;

public class LocaleItem implements Comparable {
	private String twoLetterISORegion;
	private String nativeName;
	private int index;
	private String localizedNameKey;
	
	public LocaleItem(String twoLetterISORegion, String nativeName, int index, String localizedNameKey) {
		this.twoLetterISORegion = twoLetterISORegion;
		this.nativeName = nativeName;
		this.index = index;
		this.localizedNameKey = localizedNameKey;
	}

	public String getTwoLetterISORegion() {
		return this.twoLetterISORegion;
	}

	public String getNativeName() {
		return this.nativeName;
	}

	public int getIndex() {
		return this.index;
	}

	public String getLocalizedNameKey() {
		return this.localizedNameKey;
	}
	
	/**
	 * Orders entries with String.compareTo on the two returned strings. The order is therefore
	 * case-sensitive and by UTF-16 code unit, not locale-aware.
	 */
	public int compareByName(LocaleItem other) {
		return StringUtils.getString(this.localizedNameKey).compareTo(StringUtils.getString(other.getLocalizedNameKey()));
	}
	
	@Override
	public String toString() {
		return StringUtils.getString(this.localizedNameKey);
	}

	/**
	 * Raw Comparable that casts its argument, so comparing with anything other than a LocaleItem
	 * throws ClassCastException.
	 */
	@Override
	public int compareTo(Object other) {
		return this.compareByName((LocaleItem)other);
	}
}
