/*
 * Static lookups over in-memory lists of cloud items and mobile location items, used to find the
 * item a cloud call produced or to compute which local items are missing from another list. Every
 * search walks the list in order and compares with equals; apart from findSingleByName, each
 * returns the first match or null.
 */
package com.zenrodor.java.mobilelocation;

import com.zenrodor.java.cloud.CloudItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@Deprecated
public class FileListUtils {

	/**
	 * Keeps the order of firstList and drops every element equal to one in secondList, duplicates
	 * included: [a, b, a, c] minus [a] gives [b, c]. Neither input list is changed.
	 */
	public static List<MobileLocationItem> difference(List<MobileLocationItem> firstList, List<MobileLocationItem> secondList) {
		List<MobileLocationItem> toUpload = new ArrayList<MobileLocationItem>(firstList);
		toUpload.removeAll(secondList);

		return toUpload;
	}

	/**
	 * Returns null for no match and throws IOException for two or more, so a caller can tell a
	 * missing name from an ambiguous one. With items named x, y, x, searching x throws, y returns
	 * that item and z returns null.
	 */
	public static CloudItem findSingleByName(String name, List<CloudItem> items) throws IOException {
		List<CloudItem> matchingItems = new ArrayList<CloudItem>();
		for (CloudItem item : items) {
			if (item.getName().equals(name)) {
				matchingItems.add(item);
			}
		}

		if (matchingItems.size() == 0) {
			return null;
		} else if (matchingItems.size() > 1) {
			throw new IOException("multiple entries found");
		} else {
			return matchingItems.get(0);
		}
	}
	
	/**
	 * Both name and byte size must match. Among children with equal name and size, the earliest
	 * one in the list wins.
	 */
	public static CloudItem findByNameAndSize(String name, long size, List<CloudItem> items) {
		for (CloudItem item : items) {
			if (item.getName().equals(name) && item.getSize() == size) {
				return item;
			}
		}
		return null;
	}

	public static CloudItem findById(String id, List<CloudItem> items) {
		for (CloudItem item : items) {
			if (item.getId().equals(id)) {
				return item;
			}
		}
		return null;
	}

	public static CloudItem findByNameAndKind(String name, boolean isDirectory, List<CloudItem> items) {
		for (CloudItem item : items) {
			if (item.getName().equals(name) && item.isDirectory() == isDirectory) {
				return item;
			}
		}
		return null;
	}

	public static CloudItem findByIdAndKind(String id, boolean isDirectory, List<CloudItem> items) {
		for (CloudItem item : items) {
			if (item.getId().equals(id) && item.isDirectory() == isDirectory) {
				return item;
			}
		}
		return null;
	}
}
