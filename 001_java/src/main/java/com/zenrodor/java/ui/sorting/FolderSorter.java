/*
 * Orders task items into groups by operation type, with items in descending date order and groups
 * in descending OperationType order, since compareGroups swaps its arguments. insertFolder adds
 * the item to the group whose key matches its type, or else creates that group, places it with
 * findInsertIndex and then inserts the item. It reindexes group positions in both cases.
 */
package com.zenrodor.java.ui.sorting;

import com.zenrodor.java.ui.model.GroupedList;
import com.zenrodor.java.ui.model.folder.OperationLabelItem;
import com.zenrodor.java.ui.model.folder.OperationType;
import com.zenrodor.java.ui.model.folder.TaskItem;
import com.zenrodor.java.ui.model.folder.TaskItemGroup;

public class FolderSorter extends GroupSorter<TaskItem, TaskItemGroup> {

    public void insertFolder(GroupedList<TaskItemGroup> model, TaskItem folder) {
        OperationType type = folder.getOperationType();


        int offset = 0;
        // Offset counts the header before the match test, so it equals the flat index of the
        // matching group's first item.
        for (TaskItemGroup item : model) {
            offset += (model.hasHeader() ? 1 : 0);
            if (item.getKey2().getSortKey().equals(type)) {
                item.insertItem(this, folder, offset);
                reindex(model);
                return;
            }
            offset += item.size();
        }

        TaskItemGroup newGroup = new TaskItemGroup(model.getId(), new OperationLabelItem(type));

        offset = 0;
        offset += (model.hasHeader() ? 1 : 0);

        int res = findInsertIndex(model, newGroup, this.getDirection());
        // Recomputes the new group's first-item index: with headers, groups of sizes 2 and 4 and
        // res 1, offset is 1 plus 2 plus 1, which is 4.
        for (int i = 0; i < res; ++i) {
            offset += model.getItem(i).size() + (model.hasHeader() ? 1 : 0);
        }

        newGroup.insertItem(this, folder, offset);
        reindex(model);
    }

    @Override
    public void insertItem(GroupedList<TaskItemGroup> model, TaskItem item) {
        insertFolder(model, item);
    }

    @Override
    public int compareGroups(TaskItemGroup folder1, TaskItemGroup folder2, int dir) {
        if (folder1 == null) {
            return 1;
        }
        if (folder2 == null) {
            return -1;
        }
        return ((OperationType) folder2.getKey2().getSortKey()).compareTo((OperationType) folder1.getKey2().getSortKey()) * dir;
    }

    @Override
    public int compareItems(TaskItem item1, TaskItem item2) {

        if (item1 == null) {
            return 1;
        }

        if (item2 == null) {
            return -1;
        }

        // A missing date sorts first, checked for item1 before item2, so two undated items compare
        // as -1.
        if (item1.getDate() == null) {
            return -1;
        }

        if (item2.getDate() == null) {
            return 1;
        }

        // Negated so that in normal direction later dates come first.
        return -(getDirection() * item1.getDate().compareTo(item2.getDate()));
    }
}
