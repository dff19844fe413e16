/*
 * Sorts browser items into fixed size bands. Each band is keyed by its exclusive upper bound in
 * bytes, so groups order by number. Directories go to the folders group first. Files join the band
 * whose key equals theirs, or a new band placed by insertGroup. Within a band, items order by
 * size, smallest first unless reversed.
 */
package com.zenrodor.java.ui.a.d.grouping;

import com.zenrodor.java.support.StringUtils;
import com.zenrodor.java.ui.grouping.GroupCollection;
import com.zenrodor.java.ui.browser.item.BrowserItem;
import com.zenrodor.java.ui.browser.item.FileGroupKey;
import com.zenrodor.java.ui.browser.item.ItemChangeNotifier;

public class GroupBySize extends FolderGroupBase {

	public GroupBySize(boolean reversed) {
		setReversed(reversed);
	}

	/**
	 * Bands are tested in ascending order with a strict less-than, so a size exactly on a bound
	 * goes to the next band. For example, 50,000 bytes is not under 10,240 but is under 102,400,
	 * giving key 102,400, "Small". Negative sizes get key -1.
	 */
	private FileGroupKey sizeGroupOf(BrowserItem bi) {
		if (bi.isDirectory() || bi.getSize() < 0) {
			return new FileGroupKey(-1L, "Unspecified");
		}
		long size;
		if ((size = bi.getSize()) < 10 * 1024) {
			return new FileGroupKey(10 * 1024L, "Very small (0 - 10 KB)");
		} else if (size < 100 * 1024) {
			return new FileGroupKey(100 * 1024L, "Small (10 - 100 KB)");
		} else if (size < 1024 * 1024) {
			return new FileGroupKey(1024 * 1024L, "Medium (100KB - 1 MB)");
		} else if (size < 16 * 1024 * 1024) {
			return new FileGroupKey(16 * 1024 * 1024L, "Large (1 - 16 MB)");
		} else if (size < 128 * 1024 * 1024) {
			return new FileGroupKey(128 * 1024 * 1024L, "Very large (16 - 128 MB)");
		}
		return new FileGroupKey(Long.MAX_VALUE, "Huge (> 128 MB)");
	}

	@Override
	public void addItem(GroupCollection<ItemChangeNotifier> groupCollection, BrowserItem browserItem) {
		if (!super.groupFolder(groupCollection, browserItem)) {
			FileGroupKey fileGroup = sizeGroupOf(browserItem);
			int index = 0;
			for (ItemChangeNotifier group : groupCollection) {
				index += (groupCollection.isListActive() ? 1 : 0);
				// Keys are boxed Long values, so equals compares the numeric bound.
				if (group.getGroup().getKey().equals(fileGroup.getKey())) {
					group.insertSorted(this, browserItem, index);
					updatePositions(groupCollection);
					return;
				}
				index += group.size();
			}
			ItemChangeNotifier newGroup = new ItemChangeNotifier(groupCollection.getId(), new FileGroupKey(fileGroup.getKey(), fileGroup.getName()));
			index = (groupCollection.isListActive() ? 1 : 0);
			int groupIndex = insertGroup(groupCollection, newGroup, getDirection());
			for (int j = 0; j < groupIndex; j++) {
				index += groupCollection.get(j).size() + (groupCollection.isListActive() ? 1 : 0);
			}
			newGroup.insertSorted(this, browserItem, index);
			updatePositions(groupCollection);
		}
	}

	@Override
	public int compareGroups(ItemChangeNotifier g1, ItemChangeNotifier g2, int direction) {
		if (g1 == null) return 1;
		if (g2 == null) return -1;
		String folders = StringUtils.getString("LAB_Folders").toUpperCase();
		if (g1.getGroup().getKey() instanceof String && ((String) g1.getGroup().getKey()).toUpperCase().equals(folders)) return -direction;
		if (g2.getGroup().getKey() instanceof String && ((String) g2.getGroup().getKey()).toUpperCase().equals(folders)) return direction;
		// Puts the folders group first, then bands by bound, ascending for direction 1; the -1
		// "Unspecified" band comes before the smallest band.
		return Long.compare((Long) g1.getGroup().getKey(), (Long) g2.getGroup().getKey()) * direction;
	}

	@Override
	public int compareItems(BrowserItem b1, BrowserItem b2) {
		if (b1 == null) return 1;
		if (b2 == null) return -1;
		// Math.signum reduces the size difference to -1, 0 or 1 before direction is applied.
		return getDirection() * (int) Math.signum(b1.getSize() - b2.getSize());
	}
}
