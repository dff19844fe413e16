/*
 * Maps between flat list positions and a list of item groups, where each group can be preceded by
 * one header row when the grouped list has headers. The position math walks the groups in order,
 * adding each group's size plus one for its header. The other lookups search the groups by
 * contained item, group name or sort key and return the first match. They return null or -1 when
 * nothing matches.
 */
package com.zenrodor.java.ui.display;

import com.zenrodor.java.core.MimeTypes;
import com.zenrodor.java.ui.model.GroupedList;
import com.zenrodor.java.ui.model.ItemGroup;
import com.zenrodor.java.ui.model.KeyedItem;
import com.zenrodor.java.ui.model.SortableItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds no state; the group key of type C is what appears at a header position.
 */
public class GroupedListLookup<V extends SortableItem, C extends ItemGroup<V>> {

    public int indexOfItem(GroupedList<C> groupedList, V item) {
        // Keyed items are looked up as group keys rather than as group members.
        if (item instanceof KeyedItem) {
            return indexOfGroupKey(groupedList, (KeyedItem) item);
        }

        // Starts at 1 with headers because the first header occupies position 0; with groups of
        // sizes 3 and 2, the second group's first item lands at 1+3+1 = 5.
        int currrentIndex = (groupedList.hasHeader()) ? 1 : 0;
        for (C group : groupedList) {
            if (!group.containsItem(item)) {
                currrentIndex += group.size() + ((groupedList.hasHeader()) ? 1 : 0);
                continue;
            }

            return currrentIndex + group.indexOf(item);
        }
        return -1;
    }

    public int indexOfGroupKey(GroupedList<C> groupedList, KeyedItem groupKey) {
        // Adds item counts plus one per header, so the position is the group's header row.
        int currentIndex = 0;
        for (C group : groupedList) {
            if (!group.getKey().equals(groupKey)) {
                currentIndex += group.size() + ((groupedList.hasHeader()) ? 1 : 0);
                continue;
            }

            return currentIndex;
        }
        return -1;
    }

    public int indexOfName(GroupedList<C> groupedList, String name) {
        int currrentIndex = 0;
        for (C group : groupedList) {
            if (group.getKey().getName().equals(name)) {
                return currrentIndex;
            }
            // The returned position is the group's start, which is its header row when headers are
            // shown.
            currrentIndex += group.size() + ((groupedList.hasHeader()) ? 1 : 0);
        }
        return -1;
    }

    public C findGroupOfItem(GroupedList<C> groupedList, V item) {
        for (C group : groupedList) {
            if (group.containsItem(item)) {
                return group;
            }
        }
        return null;
    }

    public C findGroupByName(GroupedList<C> groupedList, String name) {
        for (C group : groupedList) {
            if (group.getKey().getName().equals(name)) {
                return group;
            }
        }
        return null;
    }

    public int countItems(GroupedList<C> groupedList) {
        // With headers, one extra row per group is counted, so group sizes 3 and 2 give 7.
        int count = (groupedList.hasHeader()) ? groupedList.size() : 0;
        for (C group : groupedList) {
            count += group.size();
        }
        return count;
    }

    public SortableItem itemAt(GroupedList<C> groupedList, int index) {
        int currentIndex = 0;
        for (C group : groupedList) {
            // nextIndex is the first position past this group; the group is skipped while the
            // target lies at or beyond it.
            int nextIndex = currentIndex + group.size() + ((groupedList.hasHeader()) ? 1 : 0);
            if ((nextIndex) <= index) {
                currentIndex = nextIndex;
                continue;
            }
            // With headers, the group's first position is its key; e.g. with sizes 3 and 2, index
            // 4 gives the second key and index 5 its first item.
            if (index - currentIndex - ((groupedList.hasHeader()) ? 1 : 0) < 0) {
                return group.getKey();
            }
            return group.getItem(index - currentIndex - ((groupedList.hasHeader()) ? 1 : 0));
        }
        // Indexes at or beyond countItems fall through to null.
        return null;
    }

    public SortableItem findByName(GroupedList<C> groupedList, String name) {
        for (C group : groupedList) {
            // Group names are checked before the group's items, so the key wins when it shares a
            // name with an item.
            if (group.getKey().getName().equals(name)) {
                return group.getKey();
            }
            for (V item : group) {
                if (item.getName().equals(name)) {
                    return item;
                }
            }
        }
        return null;
    }

    public SortableItem findByKey(GroupedList<C> groupedList, Object key) {
        for (C group : groupedList) {
            // The group key's sort key is checked before those of its items.
            if (group.getKey().getSortKey().equals(key)) {
                return group.getKey();
            }
            for (V item : group) {
                if (item.getSortKey().equals(key)) {
                    return item;
                }
            }
        }
        return null;
    }

    public List<SortableItem> flattenItems(GroupedList<C> groupedList) {
        List<SortableItem> allItems = new ArrayList<>();
        for (C group : groupedList) {
            // Builds the same order that itemAt indexes into, with a key before each group's
            // items.
            if (groupedList.hasHeader()) {
                allItems.add(group.getKey());
            }
            for (V item : group) {
                allItems.add(item);
            }
        }
        return allItems;
    }

}
