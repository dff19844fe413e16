package com.zenrodor.java.ui.display;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.zenrodor.java.core.Localization;
import com.zenrodor.java.ui.lambdas.FolderEntry;
import com.zenrodor.java.ui.model.GroupedList;
import com.zenrodor.java.ui.model.ItemGroup;
import com.zenrodor.java.ui.model.KeyedItem;
import com.zenrodor.java.ui.sorting.GroupSorter;
import com.zenrodor.java.ui.UiTestPlatform;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Grouped lists (activities, browser groups): groups ordered by their label with the folders
 * group first, items sorted inside a group, and flat positions that count one header row per
 * group while headers are shown.
 */
class GroupedListLookupTest {

    static class Label extends KeyedItem {
        Label(String name) {
            super(name);
        }

        @Override
        public String getName() {
            return (String) sortKey;
        }

        @Override
        public boolean equals(Object o) {
            return o == this;
        }
    }

    static class Group extends ItemGroup<FolderEntry> {
        Group(String name) {
            super(name, new Label(name));
        }
    }

    static class ByKey extends GroupSorter<FolderEntry, Group> {
        @Override
        public void insertItem(GroupedList<Group> model, FolderEntry item) {
            model.getItem(0).insertItem(this, item, 0);
        }

        @Override
        public int compareItems(FolderEntry a, FolderEntry b) {
            return a.getSortKey().compareTo(b.getSortKey());
        }
    }

    private final ByKey sorter = new ByKey();
    private final GroupedListLookup<FolderEntry, Group> lookup = new GroupedListLookup<>();
    private FolderEntry f1, a1, a2, a3, b1, b2;

    @BeforeEach
    void bind() {
        UiTestPlatform.install();
    }

    private GroupedList<Group> build(boolean reversed) {
        sorter.setReversed(reversed);
        GroupedList<Group> list = new GroupedList<>("list");
        list.setActive(true);

        Group b = new Group("B");
        Group a = new Group("a");
        Group folders = new Group(Localization.getString("LAB_Folders"));
        f1 = new FolderEntry("f1", "f1");
        a1 = new FolderEntry("a1", "a1");
        a2 = new FolderEntry("a2", "a2");
        a3 = new FolderEntry("a3", "a3");
        b1 = new FolderEntry("b1", "b1");
        b2 = new FolderEntry("b2", "b2");
        for (FolderEntry item : Arrays.asList(a3, a1, a2)) {
            a.insertItem(sorter, item, 0);
        }
        b.insertItem(sorter, b2, 0);
        b.insertItem(sorter, b1, 0);
        folders.insertItem(sorter, f1, 0);

        sorter.findInsertIndex(list, b, sorter.getDirection());
        sorter.findInsertIndex(list, a, sorter.getDirection());
        sorter.findInsertIndex(list, folders, sorter.getDirection());
        return list;
    }

    @Test
    void foldersComeFirstThenLabelsIgnoringCaseAndItemsInOrder() {
        GroupedList<Group> list = build(false);

        assertEquals(Arrays.asList(Localization.getString("LAB_Folders"), "a", "B"),
                Arrays.asList(list.getItem(0).getId(), list.getItem(1).getId(), list.getItem(2).getId()));
        assertEquals(Arrays.asList(list.getItem(0).getKey(), f1, list.getItem(1).getKey(), a1, a2, a3, list.getItem(2).getKey(), b1, b2),
                lookup.flattenItems(list));
    }

    @Test
    void reversedOrderPutsFoldersLast() {
        GroupedList<Group> list = build(true);

        assertEquals(Arrays.asList("B", "a", Localization.getString("LAB_Folders")),
                Arrays.asList(list.getItem(0).getId(), list.getItem(1).getId(), list.getItem(2).getId()));
    }

    @Test
    void flatPositionsCountOneHeaderRowPerGroup() {
        GroupedList<Group> list = build(false);

        assertEquals(9, lookup.countItems(list));
        assertEquals(4, lookup.indexOfItem(list, a2));
        assertSame(list.getItem(1).getKey(), lookup.itemAt(list, 2));
        assertSame(b1, lookup.itemAt(list, 7));
        assertNull(lookup.itemAt(list, 9));
        assertEquals(6, lookup.indexOfName(list, "B"));
        // a group's key stands on its header row, as itemAt finds it
        assertEquals(6, lookup.indexOfGroupKey(list, list.getItem(2).getKey()));

        list.setActive(false);
        assertEquals(6, lookup.countItems(list));
        assertEquals(2, lookup.indexOfItem(list, a2));
        assertSame(b1, lookup.itemAt(list, 4));
    }
}
