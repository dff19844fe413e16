/*
 * A group header in a browser list: the label that the current sort order gives a run of items
 * (a size class, a date bucket, a type...) together with the key that orders it among them. The
 * list keeps one header per label and places it in front of its first item.
 */
package com.zenrodor.java.ui.lambdas;

import com.zenrodor.java.ui.model.SortableItem;

public class FolderEntry implements SortableItem, ListItem {

    private final Comparable sortKey;
    private final String name;

    public FolderEntry(Comparable sortKey, String name) {
        this.sortKey = sortKey;
        this.name = name;
    }

    @Override
    public Comparable getSortKey() {
        return sortKey;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Object getKey() {
        // The header is its own key, as browser items are.
        return this;
    }
}
