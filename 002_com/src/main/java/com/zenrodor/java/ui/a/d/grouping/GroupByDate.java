/*
 * Groups browser items by the upper-cased label that Formatting.formatAgo gives for one of their
 * timestamps, after directories have been sent to the folders group. addItem looks up a group by
 * its display name, or creates one keyed by the item's date and lets insertGroup place it.
 * compareGroups keeps the folders group at the front and orders the date groups by their key date,
 * newest first unless reversed.
 */
package com.zenrodor.java.ui.a.d.grouping;

import com.zenrodor.java.support.StringUtils;
import com.zenrodor.java.ui.grouping.GroupCollection;
import com.zenrodor.java.ui.browser.item.BrowserItem;
import com.zenrodor.java.ui.browser.item.FileGroupKey;
import com.zenrodor.java.ui.browser.item.ItemChangeNotifier;
import com.zenrodor.java.ui.countries.Formatting;

import java.util.Date;

public class GroupByDate extends FolderGroupBase {

	private DateType dateType;

	public GroupByDate(boolean reversed, DateType dateType) {
		setReversed(reversed);
		this.dateType = dateType;
	}

	/**
	 * The return after the switch is there because Java requires one even though each constant has
	 * its own case; it falls back to the creation date.
	 */
	public Date dateOf(BrowserItem b) {
		switch (dateType) {
			case CREATED:
				return b.getCreated();
			case ACCESSED:
				return b.getLastAccessed();
			case MODIFIED:
				return b.getLastModified();
		}
		return b.getCreated();
	}

	@Override
	public void addItem(GroupCollection<ItemChangeNotifier> groupCollection, BrowserItem browserItem) {
		if (!super.groupFolder(groupCollection, browserItem)) {
			String label = Formatting.formatAgo(dateOf(browserItem)).toUpperCase();
			int index = 0;
			for (ItemChangeNotifier group : groupCollection) {
				index += (groupCollection.isListActive() ? 1 : 0);
				// Matching is by display name, not key, so items whose dates differ but format to
				// the same label share one group.
				if (group instanceof ItemChangeNotifier && group.getGroup().getName().equals(label)) {
					group.insertSorted(this, browserItem, index);
					updatePositions(groupCollection);
					return;
				}
				index += group.size();
			}
			// The new group's key is the date of the item that creates it, and compareGroups later
			// orders groups by that date.
			ItemChangeNotifier newGroup = new ItemChangeNotifier(groupCollection.getId(), new FileGroupKey(dateOf(browserItem), label));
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
		return ((Date) g2.getGroup().getKey()).compareTo((Date) g1.getGroup().getKey()) * direction;
	}

	@Override
	public int compareItems(BrowserItem b1, BrowserItem b2) {
		if (b1 == null) return 1;
		if (b2 == null) return -1;
		// Items with no date sort after dated ones. Dated items compare newest first, and
		// reversing flips this.
		if (dateOf(b1) == null) return 1;
		if (dateOf(b2) == null) return -1;
		return -(getDirection() * dateOf(b1).compareTo(dateOf(b2)));
	}
}
