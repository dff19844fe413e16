/*
 * Handles directories for the browser-item groupers. groupFolder puts a directory into one group
 * whose key is the localized folders label, creating that group if it is absent, and returns
 * whether it handled the item. Subclasses call it first in addItem and apply their own grouping
 * only when it returns false.
 */
package com.zenrodor.java.ui.a.d.grouping;

import com.zenrodor.java.support.StringUtils;
import com.zenrodor.java.ui.grouping.GroupCollection;
import com.zenrodor.java.ui.browser.item.BrowserItem;
import com.zenrodor.java.ui.browser.item.FileGroupKey;
import com.zenrodor.java.ui.browser.item.ItemChangeNotifier;

public abstract class FolderGroupBase extends Grouper<BrowserItem, ItemChangeNotifier> {

	protected boolean groupFolder(GroupCollection<ItemChangeNotifier> groupCollection, BrowserItem browserItem) {
		if (browserItem.isDirectory()) {
			String folders = StringUtils.getString("LAB_Folders").toUpperCase();
			int index = 0;
			for (ItemChangeNotifier group : groupCollection) {
				// index ends at the first item row of the matching group. A header row is counted
				// before each group when the list is active, then that group's items are skipped.
				// For example, groups of 4 and 1 items put a match on the second group at 6.
				index += (groupCollection.isListActive() ? 1 : 0);
				if (group.getGroup().getKey() instanceof String && ((String) group.getGroup().getKey()).toUpperCase().equals(folders)) {
					group.insertSorted(this, browserItem, index);
					updatePositions(groupCollection);
					return true;
				}
				index += group.size();
			}
			ItemChangeNotifier newGroup = new ItemChangeNotifier(groupCollection.getId(), new FileGroupKey(folders, folders));
			index = (groupCollection.isListActive() ? 1 : 0);
			int groupIndex = insertGroup(groupCollection, newGroup, getDirection());
			for (int j = 0; j < groupIndex; j++) {
				index += groupCollection.get(j).size() + (groupCollection.isListActive() ? 1 : 0);
			}
			newGroup.insertSorted(this, browserItem, index);
			updatePositions(groupCollection);
			return true;
		}
		return false;
	}
}
