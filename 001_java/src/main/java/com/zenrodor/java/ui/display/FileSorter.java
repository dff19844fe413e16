/*
 * Derives, for a browser item and a sort order, a comparable key and a display label for the group
 * the item falls into. Folders always get the same upper-cased folders label, and compareKeys
 * places that label ahead of every other key. Names are grouped by first character, dates by the
 * chosen timestamp, sizes by fixed byte thresholds, and encryption or type orders by localized
 * labels. sortKey and sortLabel branch the same way, so the key and the label for one item
 * describe the same group.
 */
package com.zenrodor.java.ui.display;

import com.zenrodor.java.core.Localization;
import com.zenrodor.java.core.MimeTypes;
import com.zenrodor.java.common.collection.Member;
import com.zenrodor.java.e.options.SortOrder;
import com.zenrodor.java.ui.lambdas.BrowserItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class FileSorter
{
	// Group label and the pattern a name's first character must match to fall into that group
	private static List<Member<String, String>> groupPatterns = new ArrayList<>();
	
	static
	{
		// Patterns are checked in order and the first match wins. An underscore or any character
		// outside the ASCII word class goes to "#", so "_notes" and "Ärger" both land there; a
		// digit maps to "0 - 9".
		groupPatterns.add(new Member<>("#", "^([^\\w]|_)"));
		groupPatterns.add(new Member<>("0 - 9", "^\\d"));
	}
	
	/**
	 * The key's runtime type depends on the order: String for names and type labels, Date for
	 * timestamps, and Long for size buckets. Any order not listed gives null.
	 */
	public static Comparable sortKey(SortOrder order, BrowserItem item)
	{
		if (item.isDirectory())
		{
			return foldersLabel();
		}
		switch (order)
		{
			case AZ:
			case ZA:
				return groupByName(item);
			case MODIFIED_NEW:
			case MODIFIED_OLD:
			case CREATED_NEW:
			case CREATED_OLD:
			case ACCESSED_NEW:
			case ACCESSED_OLD:
				return dateValue(order, item);
			case SIZE_BIG:
			case SIZE_SMALL:
				return sizeBucket(item);
			case ENCRYPTED:
			case UNENCRYPTED:
			case TYPE:
				return typeLabel(order, item);
		}
		return null;
	}
	
	public static String sortLabel(SortOrder order, BrowserItem item)
	{
		if (item.isDirectory())
		{
			return foldersLabel();
		}
		switch (order)
		{
			case AZ:
			case ZA:
				return nameGroup(item);
			case MODIFIED_NEW:
			case MODIFIED_OLD:
			case CREATED_NEW:
			case CREATED_OLD:
			case ACCESSED_NEW:
			case ACCESSED_OLD:
				return dateLabel(order, item);
			case SIZE_BIG:
			case SIZE_SMALL:
				return sizeLabel(item);
			case ENCRYPTED:
			case UNENCRYPTED:
			case TYPE:
				return encryptionOrTypeLabel(order, item);
		}
		return null;
	}
	
	/**
	 * Equal keys give 0. After that, the folders label is forced first whatever the type of the
	 * other key. Otherwise natural ordering is used, which needs both keys to be mutually
	 * comparable.
	 */
	public static int compareKeys(Comparable left, Comparable right)
	{
		if (left.equals(right))
		{
			return 0;
		}
		if (left.equals(foldersLabel()))
		{
			return -1;
		}
		if (right.equals(foldersLabel()))
		{
			return 1;
		}
		return left.compareTo(right);
	}
	
	private static String foldersLabel()
	{
		// The label is upper-cased with a fixed locale, so it equals keys built the same way
		// character for character.
		return Localization.getString("LAB_Folders").toUpperCase(Locale.US);
	}
	
	private static String groupByName(BrowserItem item)
	{
		return nameGroup(item);
	}
	
	private static String nameGroup(BrowserItem item)
	{
		// An empty name throws, because charAt(0) has no character to return. For example,
		// "report.pdf" upper-cases to "R", matches no pattern and returns "R".
		String firstCharacter = String.valueOf(item.getName().toUpperCase(Locale.US).charAt(0));	
		for (Member<String, String> pattern : groupPatterns)
		{
			if (firstCharacter.matches(pattern.getMember2()))
			{
				return pattern.getMember1().toUpperCase(Locale.US);
			}
		}
		return firstCharacter.toUpperCase(Locale.US);
	}
	
	private static Date dateValue(SortOrder order, BrowserItem item)
	{
		switch (order)
		{
			case MODIFIED_NEW:
			case MODIFIED_OLD:
				return item.getLastModified();
			case CREATED_NEW:
			case CREATED_OLD:
				return item.getCreated();
			case ACCESSED_NEW:
			case ACCESSED_OLD:
				return item.getLastAccessed();
		}
		return null;
	}
	
	private static String dateLabel(SortOrder order, BrowserItem item)
	{
		// The label comes from PasswordStrength.formatAgo, applied to the same timestamp that
		// sortKey uses as the key.
		return PasswordStrength.formatAgo(dateValue(order, item)).toUpperCase(Locale.US);
	}
	
	private static String typeLabel(SortOrder order, BrowserItem item)
	{
		return encryptionOrTypeLabel(order, item);
	}
	
	private static String encryptionOrTypeLabel(SortOrder order, BrowserItem item)
	{
		// For the encryption orders, the unknown state takes precedence over encrypted. An
		// unencrypted item, or any item under TYPE, falls through to the label looked up for its
		// name's MIME type.
		if (order == SortOrder.ENCRYPTED || order == SortOrder.UNENCRYPTED)
		{
			if (item.isUnknown())
			{
				return Localization.getString("LAB_Unknown").toUpperCase(Locale.US);
			}
			if (item.isEncrypted())
			{
				return Localization.getString("LAB_Encrypted").toUpperCase(Locale.US);
			}
		}
		
		return Localization.getString(MimeTypes.getLabel(item.getName())).toUpperCase(Locale.US);
	}
	
	// Returns the upper bound of the size class the item falls into
	private static long sizeBucket(BrowserItem item)
	{
		// A negative size gives -1, which sits below every bucket. Example: 51,200 bytes fails the
		// 10 KiB test, passes the 100 KiB test and returns 102,400. Anything of 128 MiB or more
		// returns Long.MAX_VALUE.
		if (item.isDirectory() || item.getSize() < 0)
		{
			return -1;
		}
		long size = item.getSize();
		if (size < 10 * 1024)
		{
			return 10 * 1024;
		}
		if (size < 100 * 1024)
		{
			return 100 * 1024;
		}
		if (size < 1024 * 1024)
		{
			return 1024 * 1024;
		}
		if (size < 16 * 1024 * 1024)
		{
			return 16 * 1024 * 1024;
		}
		if (size < 128 * 1024 * 1024)
		{
			return 128 * 1024 * 1024;
		}
		return Long.MAX_VALUE;
	}
	
	private static String sizeLabel(BrowserItem item)
	{
		// Uses the same thresholds as sizeBucket, so each bucket value maps to exactly one label;
		// change both together.
		if (item.isDirectory() || item.getSize() < 0)
		{
			return Localization.getString("LAB_SizeUnspecified");
		}
		long size = item.getSize();
		if (size < 10 * 1024)
		{
			return Localization.getString("LAB_SizeVerySmall");
		}
		if (size < 100 * 1024)
		{
			return Localization.getString("LAB_SizeSmall");
		}
		if (size < 1024 * 1024)
		{
			return Localization.getString("LAB_SizeMedium");
		}
		if (size < 16 * 1024 * 1024)
		{
			return Localization.getString("LAB_SizeLarge");
		}
		if (size < 128 * 1024 * 1024)
		{
			return Localization.getString("LAB_SizeVeryLarge");
		}
		return Localization.getString("LAB_SizeHuge");
	}
}
