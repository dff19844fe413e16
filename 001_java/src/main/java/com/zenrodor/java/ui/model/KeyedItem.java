/*
 * Sortable item whose sort key is fixed at construction; it serves as its own key, so events
 * identify it by reference.
 */
package com.zenrodor.java.ui.model;

public abstract class KeyedItem implements SortableItem {
    protected Comparable sortKey;

    public KeyedItem(Comparable key)
    {
        sortKey = key;
    }

    public Comparable getSortKey()
    {
        return sortKey;
    }
    public abstract String getName();
    public abstract boolean equals(Object o);
    public Object getKey()
    {
        return this;
    }
}
