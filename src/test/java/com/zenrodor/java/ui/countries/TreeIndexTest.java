package com.zenrodor.java.ui.countries;

import com.zenrodor.java.ui.a.d.grouping.Grouper;
import com.zenrodor.java.ui.grouping.GroupCollection;
import com.zenrodor.java.ui.grouping.ItemGroup;
import com.zenrodor.java.ui.grouping.SortableItem;
import com.zenrodor.java.ui.grouping.operation.Operation;
import com.zenrodor.java.ui.grouping.operation.OperationItem;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

/**
 * The flattened list of grouped rows that the activity and browser lists show: with the list
 * active every group has a header row before its items, otherwise only the items are rows.
 */
class TreeIndexTest {

    static final class Row implements SortableItem {
        final String name;

        Row(String name) {
            this.name = name;
        }

        @Override
        public Comparable getKey() {
            return name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public Object getPayload() {
            return this;
        }
    }

    /** sorts the rows of a group by name */
    private static final Grouper<Row, ItemGroup<Row>> BY_NAME = new Grouper<Row, ItemGroup<Row>>() {
        @Override
        public void addItem(GroupCollection<ItemGroup<Row>> groupCollection, Row element) {
        }

        @Override
        public int compareItems(Row e1, Row e2) {
            return e1.name.compareTo(e2.name);
        }
    };

    private final TreeIndex<Row, ItemGroup<Row>> index = new TreeIndex<>();
    private final Row a1 = new Row("a1"), a2 = new Row("a2"), b1 = new Row("b1");
    private final OperationItem upload = new OperationItem(Operation.UPLOAD), copy = new OperationItem(Operation.COPY);

    private GroupCollection<ItemGroup<Row>> groups(boolean listActive) {
        GroupCollection<ItemGroup<Row>> groups = new GroupCollection<>("rows");
        groups.setActive(listActive);
        ItemGroup<Row> first = new ItemGroup<Row>("rows", upload) {
        };
        first.insertSorted(BY_NAME, a2, 0);
        first.insertSorted(BY_NAME, a1, 0);
        ItemGroup<Row> second = new ItemGroup<Row>("rows", copy) {
        };
        second.insertSorted(BY_NAME, b1, 0);
        groups.append(first, 0);
        groups.append(second, 0);
        return groups;
    }

    @Test
    void activeListHasAHeaderRowBeforeEachGroup() {
        GroupCollection<ItemGroup<Row>> groups = groups(true);

        assertEquals(5, index.totalSize(groups));
        assertSame(upload, index.itemAt(groups, 0));
        assertSame(a1, index.itemAt(groups, 1));
        assertSame(a2, index.itemAt(groups, 2));
        assertSame(copy, index.itemAt(groups, 3));
        assertSame(b1, index.itemAt(groups, 4));
        assertNull(index.itemAt(groups, 5));
    }

    @Test
    void indexOfARowIsWhereItemAtFindsIt() {
        GroupCollection<ItemGroup<Row>> groups = groups(true);

        for (int row = 0; row < index.totalSize(groups); row++) {
            SortableItem item = index.itemAt(groups, row);
            assertEquals(row, item instanceof OperationItem
                    ? index.indexOfKey(groups, (OperationItem) item) : index.indexOfItem(groups, (Row) item));
        }
        assertEquals(3, index.indexOfName(groups, "COPY"));
    }

    @Test
    void inactiveListHasOnlyTheItems() {
        GroupCollection<ItemGroup<Row>> groups = groups(false);

        assertEquals(3, index.totalSize(groups));
        assertSame(a1, index.itemAt(groups, 0));
        assertSame(b1, index.itemAt(groups, 2));
        assertEquals(2, index.indexOfItem(groups, b1));
        assertSame(b1, index.findByValue(groups, "b1"));
        assertSame(copy, index.findByValue(groups, Operation.COPY));
        assertNull(index.findByValue(groups, "c1"));
    }
}
