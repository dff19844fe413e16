/*
 * Bundles the outcome of a cache operation: the strategy that produced it, the cached path (which
 * may be null) and the items evicted along the way.
 */
package com.zenrodor.java.e.cache;

import com.zenrodor.java.mobilelocation.MobileLocationItem;

import java.util.List;

public class CacheResult {

	final CacheStrategy owner;
	private String path;
	private List<MobileLocationItem> items;

	public CacheResult(CacheStrategy owner, String path, List<MobileLocationItem> deletedItems) {
		this.owner = owner;
		this.path = path;
		this.items = deletedItems;
	}

	public String getPath() {
		return this.path;
	}

	public List<MobileLocationItem> getItems() {
		return this.items;
	}
}
