/*
 * Base for groupers that spread elements over an ordered collection of groups. Each element's
 * position is a flat row index that counts one header row per group when the list is active.
 * Subclasses decide which group an element joins in addItem and set the order in compareGroups and
 * compareItems. insertGroup uses compareGroups to place new groups, and updatePositions then
 * recomputes each group's starting row. direction, which is 1 or -1, flips the comparisons that
 * use it.
 */
package com.zenrodor.java.ui.a.d.grouping;

import com.zenrodor.java.support.StringUtils;
import com.zenrodor.java.ui.grouping.GroupCollection;
import com.zenrodor.java.ui.grouping.ItemGroup;
import com.zenrodor.java.ui.grouping.SortableItem;

import java.util.Locale;

public abstract class Grouper<E extends SortableItem, T extends ItemGroup<E>> {

	private int direction = 1;

	public abstract void addItem(GroupCollection<T> groupCollection, E element);

	public void setReversed(boolean reversed) {
		this.direction = reversed ? -1 : 1;
	}

	public int getDirection() {
		return direction;
	}

	@SuppressWarnings("unchecked")
	public void placeAll(GroupCollection<T> groupCollection, T group) {
		// Each element of the given group goes back through addItem, so it lands wherever this
		// grouper's rules put it.
		for (E item : group) {
			addItem(groupCollection, item);
		}
	}

	public int insertGroup(GroupCollection<T> groupCollection, T insert, int direction) {
		int index = 0;
		for (int i = 0; i < groupCollection.size(); i++) {
			// The new group goes before the first existing group it compares below. If there is
			// none, it is appended at the end.
			if (compareGroups(insert, groupCollection.get(i), direction) < 0) {
				groupCollection.insert(i, insert, index);
				return i;
			}
			index += groupCollection.get(i).size() - (groupCollection.isListActive() ? 0 : 1);
		}
		groupCollection.append(insert, index);
		updatePositions(groupCollection);
		return groupCollection.size() - 1;
	}

	protected void updatePositions(GroupCollection<T> groupCollection) {
		// For example, with the list active and groups of 3 and 2 items, the sort orders are 1 and
		// 5, each skipping that group's header row.
		int index = 0;
		for (int i = 0; i < groupCollection.size(); i++) {
			T group = groupCollection.get(i);
			index += (groupCollection.isListActive() ? 1 : 0);
			group.setSortOrder(index);
			index += group.size();
		}
	}

	public int compareGroups(T g1, T g2, int direction) {
		if (g1 == null) return 1;
		if (g2 == null) return -1;

		String folders = StringUtils.getString("LAB_Folders").toUpperCase();
		if (((String) g1.getGroup().getKey()).toUpperCase().equals(folders)) return -direction;
		if (((String) g2.getGroup().getKey()).toUpperCase().equals(folders)) return direction;

		if (g1.getGroup().getKey() instanceof String && g2.getGroup().getKey() instanceof String) {
			return ((String) g1.getGroup().getKey()).toUpperCase(Locale.US).compareTo(((String) g2.getGroup().getKey()).toUpperCase(Locale.US)) * direction;
		} else {
			throw new IllegalArgumentException("Group identifier is not of type String");
		}
	}

	public abstract int compareItems(E e1, E e2);
}
