/*
 * Keeps an ordered list of keyed items and publishes a ViewModelChangedEvent on the shared bus for
 * every insert, removal or replacement. The event index is the item's position here plus a
 * caller-supplied offset, so a list nested in a larger flat view can report positions in that
 * view. Items that implement ObservableItem get this list's listener added when inserted and removed
 * when removed. Deactivating stops only the events; items and listener wiring still change. Every
 * access, including the iterator's, synchronizes on LOCK.
 */
package com.zenrodor.java.ui.observable;

import com.zenrodor.java.ui.events.ViewModelChangedEvent;
import com.zenrodor.java.ui.events.ViewModelChangedEventBus;
import com.zenrodor.java.ui.events.ViewModelChangedEventType;

import java.util.ArrayList;
import java.util.Iterator;

public class ObservableList<E extends Keyed> implements Iterable<E>
{
    private String id;
    /**
     * Handed to each ObservableItem as it is inserted or replaced; changing it later does not
     * rewire items already in the list.
     */
    private Listener listener;
    protected ArrayList<E> items;
    private boolean activated = true;

    /**
     * Package-visible so ObservableListIterator can guard each step with the same monitor;
     * monitors are reentrant, so addItem and clear can call other locked methods.
     */
    final Object LOCK = new Object();

    public ObservableList(String id)
    {
        super();
        this.id = id;
        this.items = new ArrayList<E>();
    }

    /**
     * Copies the other list's element references into a new ArrayList; listener and activation
     * state are not copied, so the copy starts active with no listener.
     */
    public ObservableList(String id, ObservableList<? extends E> items) {
        super();
        this.id = id;
        this.items = new ArrayList<E>(items.items);
    }

    public String getId()
    {
        return this.id;
    }

    @Override
    public Iterator<E> iterator() {
        return new ObservableListIterator(this, items.iterator());
    }

    public void setListener(Listener listener)
    {
        synchronized (this.LOCK)
        {
            this.listener = listener;
        }
    }

    public void deactivate() {
        synchronized (this.LOCK)
        {
            activated = false;
        }
    }

    public void activate() {
        synchronized (this.LOCK)
        {
            activated = true;
        }
    }

    public boolean isActivated()
    {
        synchronized (this.LOCK)
        {
            return activated;
        }
    }

    public int size()
    {
        synchronized (this.LOCK)
        {
            return items.size();
        }
    }

    public E getItem(int index)
    {
        synchronized (this.LOCK)
        {
            return items.get(index);
        }
    }

    public int indexOf(Object o) {
        synchronized (this.LOCK)
        {
            return items.indexOf(o);
        }
    }

    public boolean isEmpty() {
        synchronized (this.LOCK)
        {
            return items.isEmpty();
        }
    }

    public boolean removeItem(Object o, int offset) {
        synchronized (this.LOCK)
        {
            // The index is taken before removal because remove shifts later items; ArrayList
            // removes the first equal element, so the index matches the element removed.
            int index = items.indexOf(o);
            if (items.remove(o)) {
                if (o instanceof ObservableItem) {
                    ((ObservableItem) o).removeListener(listener);
                }
                if (activated)
                {
                    ViewModelChangedEvent event = new ViewModelChangedEvent<>(ViewModelChangedEventType.REMOVED, this.id, ((E) o).getKey(),  index + offset);
                    ViewModelChangedEventBus.getBus().publish(event);
                }
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * index must lie between 0 and size inclusive or ArrayList.add throws; the published index is
     * index plus offset, e.g. index 2 with offset 5 gives 7.
     */
    public void insertItem(int index, E value, int offset) {

        synchronized (this.LOCK) {
            items.add(index, value);
            if (items.get(index).equals(value)) {

                if (value instanceof ObservableItem) {
                    ((ObservableItem) value).addListener(listener);
                }
                if (activated)
                {
                    ViewModelChangedEvent event = new ViewModelChangedEvent<>(ViewModelChangedEventType.ADDED, this.id, value.getKey(), index + offset);
                    ViewModelChangedEventBus.getBus().publish(event);
                }
            }
        }
    }


    public void replaceItem(E prevItem, E nextItem, int offset) {
        synchronized (this.LOCK) {
            // prevItem must be present: indexOf returns -1 otherwise and set throws
            // IndexOutOfBoundsException.
            int index = items.indexOf(prevItem);
            items.set(index, nextItem);

            if (prevItem instanceof ObservableItem) {
                ((ObservableItem) prevItem).removeListener(listener);
            }

            if (nextItem instanceof ObservableItem) {
                ((ObservableItem) nextItem).addListener(listener);
            }

            if (activated) {
                ViewModelChangedEvent event = new ViewModelChangedEvent<>(ViewModelChangedEventType.CHANGED, this.id, (nextItem.getKey()), index + offset);
                ViewModelChangedEventBus.getBus().publish(event);
            }
        }
    }

    public boolean addItem(E item, int offset)
    {
        synchronized (this.LOCK)
        {
            // Appends through insertItem, so the ADDED event carries the old size plus offset; the
            // result tells whether an equal element is now present.
            insertItem(items.size(), item, offset);
            return items.contains(item);
        }
    }

    public void clear(int offset)
    {
        synchronized (this.LOCK)
        {
            // Walks from the end so that no removal shifts an index still to be visited; each
            // removal publishes its own REMOVED event.
            for (int index = items.size()-1 ; index >= 0; --index)
            {
                this.removeItem(items.get(index), offset);
            }
        }
    }
}
