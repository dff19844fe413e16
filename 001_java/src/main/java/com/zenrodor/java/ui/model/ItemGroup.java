/*
 * One group of sortable items in a grouped view: a key item that labels the group, an
 * ObservableList of members, and position, the flat index of its first member. Position is the
 * offset for every change event the members produce. Members are kept in the order a GroupSorter
 * decides at insertion time. Methods take the group's own LOCK and then the inner list's lock,
 * always in that order. The group also acts as a Comparator over members by their sort keys.
 */
package com.zenrodor.java.ui.model;

import com.zenrodor.java.ui.observable.Keyed;
import com.zenrodor.java.ui.observable.ObservableList;
import com.zenrodor.java.ui.sorting.GroupSorter;

import java.util.Comparator;
import java.util.Iterator;

public abstract class ItemGroup<E extends SortableItem> implements Keyed, Iterable<E>, Comparator {

    protected KeyedItem key;
    protected ObservableList<E> items;
    /**
     * Set by insertItem and by sorter reindexing; removeItem and clear use it as their event
     * offset, so it must be current before they run.
     */
    protected int position;

    protected final Object LOCK = new Object();

    public ItemGroup(String id, KeyedItem key)
    {
        super();
        this.key = key;
        this.items = new ObservableList<E>(id);
        position = 0;
    }

    /**
     * Copies the key, position and element references into a new ObservableList, which starts
     * active with no listener.
     */
    public ItemGroup(ItemGroup<E> item)
    {
        super();
        this.key = item.getKey2();
        this.position = item.getPosition();
        this.items = new ObservableList<E>(item.getId(), item.getItems());
    }

    public String getId()
    {
        synchronized(LOCK)
        {
            return this.items.getId();
        }
    }

    public void activate()
    {
        synchronized(LOCK)
        {
            this.items.activate();
        }
    }

    public void deactivate()
    {
        synchronized(LOCK)
        {
            this.items.deactivate();
        }
    }

    public boolean isActive()
    {
        synchronized (LOCK)
        {
            return this.items.isActivated();
        }
    }

    public void setPosition(int position)
    {
        this.position = position;
    }

    public int getPosition()
    {
        return position;
    }

    protected ObservableList<E> getItems()
    {
        synchronized(LOCK)
        {
            return items;
        }
    }

    public KeyedItem getKey2()
    {
        return key;
    }

    public int insertItem(GroupSorter sorter, E item, int offset) {
        synchronized(LOCK)
        {
            // The caller's offset becomes the group's position before insertion, so a member's
            // event index is its index here plus that offset.
            this.position = offset;

            // Linear scan inserts before the first member the sorter ranks after the new item;
            // members that compare equal stay ahead of it, and if none ranks after it the item is
            // appended.
            for (int i = 0; i < items.size(); ++i) {
                E currentItem = this.getItem(i);
                if (sorter.compareItems(item, currentItem) < 0) {
                    items.insertItem(i, item, offset);
                    return i;
                }
            }

            items.addItem(item, offset);
            return items.size() - 1;
        }
    }

    public int compareItems(E item1, E item2)
    {
        return item1.getSortKey().compareTo(item2.getSortKey());
    }

    public boolean containsItem(E item)
    {
        synchronized (LOCK)
        {
            if (item == null) {
                return false;
            }

            // Matches by sort key equality, not identity, so a different object with the same sort
            // key counts as contained.
            for (SortableItem i : items) {
                if (i.getSortKey().equals(item.getSortKey())) {
                    return true;
                }
            }
            return false;
        }
    }

    public E getItem(int index)
    {
        synchronized(LOCK)
        {
            return items.getItem(index);
        }
    }

    public void clear()
    {
        synchronized(LOCK)
        {
            items.clear(this.position);
        }
    }

    public boolean removeItem(E item)
    {
        synchronized (LOCK)
        {
            return items.removeItem(item, this.position);
        }
    }

    public Iterator<E> iterator()
    {
        synchronized (LOCK)
        {
            return items.iterator();
        }
    }

    public int size()
    {
        synchronized (LOCK)
        {
            return items.size();
        }
    }

    public int indexOf(E item)
    {
        synchronized (LOCK)
        {
            return items.indexOf(item);
        }
    }

    @Override
    public String toString()
    {
        synchronized (LOCK)
        {
            if (items.size() == 0)
            {
                return "[ ]";
            }
            String ret = "[ ";
            // Names are quoted and joined by commas, e.g. items a and b give [ "a" , "b" ].
            for (int i = 0; i < items.size() - 1; ++i)
            {
                ret = ret + "\"" + items.getItem(i).getName() + "\" , ";
            }
            ret = ret + "\"" + items.getItem(items.size() - 1).getName() +"\" ]";
            return ret;
        }
    }

    public KeyedItem getKey()
    {
        return this.getKey2();
    }

    @Override
    public int compare(Object o, Object t1) {
        return compareItems((E)(SortableItem)o, (E)(SortableItem)t1);
    }
}
