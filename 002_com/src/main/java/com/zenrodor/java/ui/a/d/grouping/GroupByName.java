/*
 * Groups browser items by the upper-cased first character of their name. Punctuation and
 * underscore are folded into "#", and digits into "0 - 9". Directories go to the folders group
 * first. Group order comes from the inherited comparison, folders first and then alphabetical by
 * key, and items within a group sort by name, ignoring case.
 */
package com.zenrodor.java.ui.a.d.grouping;

import com.zenrodor.java.common.util.Pair;
import com.zenrodor.java.ui.grouping.GroupCollection;
import com.zenrodor.java.ui.browser.item.BrowserItem;
import com.zenrodor.java.ui.browser.item.FileGroupKey;
import com.zenrodor.java.ui.browser.item.ItemChangeNotifier;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GroupByName extends FolderGroupBase {

	/**
	 * An ordered list of label and regex pairs; the first regex that matches the first character
	 * decides the group.
	 */
	private List<Pair<String, String>> patterns;

	public GroupByName(boolean reversed) {
		setReversed(reversed);
		patterns = new ArrayList<Pair<String, String>>();
		patterns.add(new Pair<String, String>("#", "^([^\\w]|_)"));
		patterns.add(new Pair<String, String>("0 - 9", "^\\d"));
	}

	public void addItem(GroupCollection<ItemChangeNotifier> groupCollection, BrowserItem browserItem) {
		if (!super.groupFolder(groupCollection, browserItem)) {
			// For example, "_notes" gives "_", which matches [^\w]|_ and becomes "#", while "3d"
			// gives "3", which matches only the digit rule. Java's \w covers only ASCII word
			// characters, so an accented first letter also falls into "#". The name must be
			// non-null and non-empty.
			String name = String.valueOf(browserItem.getName().toUpperCase(Locale.US).charAt(0));
			for (Pair<String, String> pattern : patterns) {
				if (name.matches(pattern.getMember2())) {
					name = pattern.getMember1();
					break;
				}
			}
			name = name.toUpperCase(Locale.US);
			int index = 0;
			for (ItemChangeNotifier group : groupCollection) {
				index += (groupCollection.isListActive() ? 1 : 0);
				if (group.getGroup().getKey().equals(name)) {
					group.insertSorted(this, browserItem, index);
					updatePositions(groupCollection);
					return;
				}
				index += group.size();
			}
			ItemChangeNotifier newGroup = new ItemChangeNotifier(groupCollection.getId(), new FileGroupKey(name, name));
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
	public int compareItems(BrowserItem b1, BrowserItem b2) {
		if (b1 == null) return 1;
		if (b2 == null) return -1;
		if (b1.getName() == null) return 1;
		if (b2.getName() == null) return -1;
		return getDirection() * b1.getName().toLowerCase(Locale.US).compareTo(b2.getName().toLowerCase(Locale.US));
	}
}
