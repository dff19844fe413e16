package com.zenrodor.java.ui.countries;

import com.zenrodor.java.ui.grouping.GroupKey;
import com.zenrodor.java.ui.grouping.GroupCollection;
import com.zenrodor.java.ui.grouping.ItemGroup;
import com.zenrodor.java.ui.grouping.SortableItem;

import java.util.ArrayList;
import java.util.List;

public class TreeIndex<V extends SortableItem, C extends ItemGroup<V>> {

    /**
     * calculate the target index as the items would be displayed in a flattened list. Type of search will be determined by the item type.
     * Node/Group -> by key
     * V -> by contains()
     * if not found, returns -1
     */
    public int indexOfItem(GroupCollection<C> groups, V item) {

        if (item instanceof GroupKey) {
            return indexOfKey(groups, (GroupKey) item);
        }

        int index = groups.isListActive() ? 1 : 0;
        for (ItemGroup<V> group : groups) {
            if (group.contains(item)) {
                return (index + group.indexOf(item));
            }

            index += group.size() + (groups.isListActive() ? 1 : 0);
        }

        return -1;
    }

    /**
     * calculate the target index as the items would be displayed in a flattened list if found GroupKey.equals()
     */
    public int indexOfKey(GroupCollection<C> groups, GroupKey key) {

        int index = 0;
        for (ItemGroup<V> group : groups) {
            if (group.getGroup().equals(key)) {
                return index;
            }

            index += group.size() + (groups.isListActive() ? 1 : 0);
        }

        return -1;
    }

    /**
     * calculate the target index as the items would be displayed in a flattened list
     */
    public int indexOfName(GroupCollection<C> groups, String name) {
        int index = 0;

        for (ItemGroup<V> group : groups) {
            if (group.getGroup().getName().equals(name)) {
                return index;
            }

            index += group.size() + (groups.isListActive() ? 1 : 0);
        }

        return -1;
    }

    /**
     * finds the group, that contains the given item
     * @return group that contains the item or null if not found
     */
    public C findItem(GroupCollection<C> groups, V item) {

        for (ItemGroup<V> group : groups) {
            if (group.contains(item)) {
                return (C) group;
            }
        }

        return null;
    }

    /**
     * finds the group with the exact given name
     * @return group that contains the name or null if not found
     */
    public C findGroupByName(GroupCollection<C> groups, String name) {

        for (ItemGroup<V> group : groups) {
            if (group.getGroup().getName().equals(name)) {
                return (C) group;
            }
        }

        return null;
    }

    /**
     * calculates the total flattened size of the tree
     * @return total size
     */
    public int totalSize(GroupCollection<C> groups) {
        int size = groups.isListActive() ? groups.size() : 0;

        for (ItemGroup<V> group : groups) {
            size += group.size();
        }

        return size;
    }

    /**
     * calculates the element as it would be displayed in a flattened list.
     * Nodes are part of the flattened list as list items may be active
     * @param index item to find
     * @return element located at the calculated flattened list's index, null if index is larger than total size
     */
    public SortableItem itemAt(GroupCollection<C> groups, int index) {
        int curIndex = 0;

        for (ItemGroup<V> section : groups) {
            if (curIndex + section.size() + (groups.isListActive() ? 1 : 0) <= index) {
                curIndex += section.size() + (groups.isListActive() ? 1 : 0);
            }
            else {
                int item = index - curIndex - (groups.isListActive() ? 1 : 0);

                return item < 0 ? section.getGroup() : section.get(item);
            }
        }

        return null;
    }

    /**
     * searches for a group or item with the given name
     * @param name name of group or items inside a group
     * @return the item found or null if not found
     */
    public SortableItem findNodeByName(GroupCollection<C> groups, String name) {

        for (ItemGroup<V> section : groups) {
            if (section.getGroup().getName().equals(name)) {
                return section.getGroup();
            }

            for (V item : section) {
                if (item.getName().equals(name) || (item.getName() + ".bc").equals(name)) {
                    return item;
                }
            }
        }

        return null;
    }

    /**
     * search for the given value. This method uses equals() to find the item
     * @param value search value
     * @return item whose key equals the value or null if not found
     */
    public SortableItem findByValue(GroupCollection<C> groups, Object value) {

        for (ItemGroup<V> section : groups) {
            if (section.getGroup().getKey().equals(value)) {
                return section.getGroup();
            }

            for (V item : section) {
                if (item.getKey().equals(value)) {
                    return item;
                }
            }
        }

        return null;
    }

    /**
     * returns a list of all inner elements as they would be displayed in a flattened list.
     * nodes are added only if the list is active.
     * @return list of flattened elements in their display order
     */
    public List<SortableItem> flatten(GroupCollection<C> groups) {
        List<SortableItem> flattenItems = new ArrayList<>();

        for (ItemGroup<V> group : groups) {
            if (groups.isListActive()) {
                flattenItems.add(group.getGroup());
            }

            for (V g : group) {
                flattenItems.add(g);
            }
        }

        return flattenItems;
    }
}
