/*
 * Base for sorters that place items into groups held in a GroupedList, whose flat view shows each
 * group's items, preceded by a header row while the list is active. Subclasses decide item order
 * and how an item finds its group. This class inserts whole groups, orders groups by their key's
 * sort key, and keeps each group's position, the flat index of its first item, up to date.
 */
package com.zenrodor.java.ui.sorting;

import com.zenrodor.java.core.Localization;
import com.zenrodor.java.ui.model.GroupedList;
import com.zenrodor.java.ui.model.ItemGroup;
import com.zenrodor.java.ui.model.SortableItem;

import java.util.Locale;

public abstract class GroupSorter<E extends SortableItem, T extends ItemGroup<E>> {
    private int dir = 1;

    public void setReversed(boolean reversed) {
        dir = reversed ? -1 : 1;
    }

    public int getDirection() {
        return dir;
    }

    public void insertGroup(GroupedList<T> model, T group) {
        for (SortableItem item : group) {
            insertItem(model, (E)item);
        }
    }

    public abstract void insertItem(GroupedList<T> model, E item);

    public int findInsertIndex(GroupedList<T> model, T newGroup, int dir) {
        int offset = 0;
        // Offset accumulates so the ADDED event index, i plus offset, lands on the new group's
        // flat row: with headers and groups of sizes 3 and 2, inserting at i 2 gives offset 5 and
        // index 7; without headers, offset 3 and index 5.
        for (int i = 0; i < model.size(); i++) {
            T group = model.getItem(i);

            if (compareGroups(newGroup, group, dir) < 0) {
                model.insertItem(i, newGroup, offset);
                return i;
            } else {
                // the group index is added to the offset on insertion, so each group counts one less here
                offset += (group.size() - (model.hasHeader() ? 0 : 1));
            }
        }
        // Only the append path reindexes; the early return leaves positions for the caller to
        // refresh.
        model.addItem(newGroup, offset);
        reindex(model);
        return model.size() - 1;
    }

    /**
     * With headers and groups of sizes 3 and 2, positions become 1 and 5.
     */
    protected void reindex(GroupedList<T> groups) {
        int position = 0;
        for (int i = 0; i < groups.size(); ++i) {
            T item = groups.getItem(i);
            position += groups.hasHeader() ? 1 : 0;
            item.setPosition(position);
            position += item.size();
        }
    }

    public abstract int compareItems(E item1, E item2);

    public int compareGroups(T group1, T group2, int dir) {
        if (group1 == null) {
            return 1;
        }
        if (group2 == null) {
            return -1;
        }

        // A group labeled with the localized folders label, compared case-insensitively, sorts
        // first in normal order and last when reversed; a null group sorts after any other.
        if (((String) group1.getKey2().getSortKey()).toUpperCase().equals(Localization.getString("LAB_Folders").toUpperCase())) {
            return -dir;
        }

        if (((String) group2.getKey2().getSortKey()).toUpperCase().equals(Localization.getString("LAB_Folders").toUpperCase())) {
            return dir;
        }

        if (!(group1.getKey2().getSortKey() instanceof String && group2.getKey2().getSortKey() instanceof String)) {
            throw new IllegalArgumentException("Group identifier is not of type String");
        }

        return ((String) group1.getKey2().getSortKey()).toUpperCase(Locale.US).compareTo(((String) group2.getKey2().getSortKey()).toUpperCase(Locale.US)) * dir;
    }
}
