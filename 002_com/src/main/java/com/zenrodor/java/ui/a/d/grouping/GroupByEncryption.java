/*
 * Groups browser items by the localized label of their MIME type, and can pull unknown and
 * encrypted items into their own labelled groups. Directories go to the folders group first. Other
 * items join the group whose key equals the upper-cased label, or a new group placed by
 * insertGroup. In group order the encrypted group comes first, then the unknown group, then the
 * rest, which use the shared comparison: folders first, then alphabetical.
 */
package com.zenrodor.java.ui.a.d.grouping;

import com.zenrodor.java.support.FileHelper;
import com.zenrodor.java.support.StringUtils;
import com.zenrodor.java.ui.grouping.GroupCollection;
import com.zenrodor.java.ui.browser.item.BrowserItem;
import com.zenrodor.java.ui.browser.item.FileGroupKey;
import com.zenrodor.java.ui.browser.item.ItemChangeNotifier;

import java.util.Locale;

public class GroupByEncryption extends FolderGroupBase {

	/**
	 * Turns on the unknown and encrypted labels in addItem and the special item ordering in
	 * compareItems.
	 */
	private boolean groupSpecialLabels = false;

	public GroupByEncryption(boolean reversed, boolean groupSpecialLabels) {
		setReversed(reversed);
		this.groupSpecialLabels = groupSpecialLabels;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void addItem(GroupCollection<ItemChangeNotifier> groupCollection, BrowserItem browserItem) {
		if (!super.groupFolder(groupCollection, browserItem)) {
			String mime = StringUtils.getString(FileHelper.getMimeLabel(browserItem.getName())).toUpperCase();

			if (groupSpecialLabels) {
				// Unknown is checked before encrypted, so an item that is both goes into the
				// unknown group.
				if (browserItem.isUnknown()) {
					mime = StringUtils.getString("LAB_Unknown").toUpperCase();
				} else if (browserItem.isEncrypted()) {
					mime = StringUtils.getString("LAB_Encrypted").toUpperCase();
				}
			}

			int index = 0;
			for (ItemChangeNotifier group : groupCollection) {
				index += (groupCollection.isListActive() ? 1 : 0);
				if (group.getGroup().getKey().equals(mime)) {
					group.insertSorted(this, browserItem, index);
					updatePositions(groupCollection);
					return;
				}
				index += group.size();
			}
			ItemChangeNotifier newGroup = new ItemChangeNotifier(groupCollection.getId(), new FileGroupKey(mime, mime));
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

		// first 'encrypted' category (depends on direction)
		if (g1.getGroup().getKey() instanceof String && ((String) g1.getGroup().getKey()).toUpperCase().equals(StringUtils.getString("LAB_Encrypted").toUpperCase()))
			return -direction;
		if (g2.getGroup().getKey() instanceof String && ((String) g2.getGroup().getKey()).toUpperCase().equals(StringUtils.getString("LAB_Encrypted").toUpperCase())) return direction;

		// then 'unknown' category (depends on direction)
		if (g1.getGroup().getKey() instanceof String && ((String) g1.getGroup().getKey()).toUpperCase().equals(StringUtils.getString("LAB_Unknown").toUpperCase())) return -direction;
		if (g2.getGroup().getKey() instanceof String && ((String) g2.getGroup().getKey()).toUpperCase().equals(StringUtils.getString("LAB_Unknown").toUpperCase())) return direction;

		// Reached only when neither group is the encrypted or unknown group. The inherited
		// comparison puts folders first and otherwise compares string keys alphabetically,
		// ignoring case, then multiplies by direction.
		return super.compareGroups(g1, g2, direction);
	}

	@Override
	public int compareItems(BrowserItem b1, BrowserItem b2) {
		if (b1 == null) return 1;
		if (b2 == null) return -1;
		if (b1.getName() == null) return 1;
		if (b2.getName() == null) return -1;

		if (groupSpecialLabels) {
			// Names are compared case-insensitively when both items are encrypted, both are
			// unknown, or neither is unknown. When exactly one item is unknown, an encrypted item
			// sorts first; otherwise the unknown item does. For example, an unknown b1 against a
			// plain, non-encrypted b2 returns -1.
			if (b1.isEncrypted() && b2.isEncrypted() || b1.isUnknown() && b2.isUnknown() || !b1.isUnknown() && !b2.isUnknown()) return b1.getName().toLowerCase(Locale.US)
					.compareTo(b2.getName().toLowerCase(Locale.US));
			if (b1.isEncrypted()) return -1;
			if (b2.isEncrypted()) return 1;
			if (b1.isUnknown()) return -1;
			return 1;
		} else {
			return b1.getName().toLowerCase(Locale.US).compareTo(b2.getName().toLowerCase(Locale.US));
		}
	}
}
