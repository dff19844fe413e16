/*
 * Keeps an ArrayList of Payload elements guarded by one lock object. Each mutation changes the
 * list, attaches or detaches the current handler on elements that are ObservableItem, and, while
 * activated, publishes an ElementChangeEvent on the ViewModelEventBus. The event's position is the
 * caller's offset plus the element's index in this list. append and clear call insert and remove
 * while already holding the lock, which works because Java monitors are reentrant.
 */
package com.zenrodor.java.ui.collection.observable;

import com.zenrodor.java.ui.events.ChangeType;
import com.zenrodor.java.ui.events.ElementChangeEvent;
import com.zenrodor.java.ui.eventbus.ViewModelEventBus;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A list that publishes ElementChangeEvent events when items are added, changed or removed.
 * Uses a lock to provide concurrency safety.
 */
public class ObservableList<E extends Payload> implements Iterable<E> {

    protected ArrayList<E> items;
    /**
     * When false, mutations still change the list and attach or detach the handler, but no events
     * are published.
     */
    private boolean activated;
    /**
     * Guards items, activated and handler; getId and iterator read their fields without taking it.
     */
    final Object lock;
    private String id;
    /**
     * Changing it does not re-attach elements already in the list, so only later insert and
     * replace calls use the new handler.
     */
    private ItemHandler handler;

    public ObservableList(String id) {
        this.activated = true;
        this.lock = new Object();
        this.id = id;
        this.items = new ArrayList<>();
    }

    /**
     * Copies the other list's element references into a new ArrayList; the handler starts null and
     * the copied elements are not attached.
     */
    public ObservableList(String id, ObservableList<? extends E> existing) {
        this.activated = true;
        this.lock = new Object();
        this.id = id;
        this.items = new ArrayList<>(existing.items);
    }

    public String getId() {
        return this.id;
    }

    public void setHandler(ItemHandler handler) {
        synchronized (this.lock) {
            this.handler = handler;
        }
    }

    /**
     * Only stops publishing; changes made while deactivated are not replayed by activate.
     */
    public void deactivate() {
        synchronized (this.lock) {
            this.activated = false;
        }
    }

    public void activate() {
        synchronized (this.lock) {
            this.activated = true;
        }
    }

    public boolean isActivated() {
        synchronized (this.lock) {
            return activated;
        }
    }

    public int size() {
        synchronized (this.lock) {
            return items.size();
        }
    }

    public E get(int index) {
        synchronized (this.lock) {
            return items.get(index);
        }
    }

    public int indexOf(Object object) {
        synchronized (this.lock) {
            return items.indexOf(object);
        }
    }

    public boolean isEmpty() {
        synchronized (this.lock) {
            return items.isEmpty();
        }
    }

    /**
     * The index is read before removal, so the event carries the position the element held; with
     * offset 10 and the element at index 2 the event position is 12. Only the first equal element
     * is removed, and an absent object returns false with no event.
     */
    public boolean remove(Object object, int offset) {
        synchronized (this.lock) {
            int index = items.indexOf(object);
            boolean deleteResult = items.remove(object);
            if (deleteResult) {
                Payload item = (Payload) object;
                if (item instanceof ObservableItem) {
                    ((ObservableItem) item).detach(this.handler);
                }
                if (this.activated) {
                    ElementChangeEvent event = new ElementChangeEvent(ChangeType.REMOVED, this.id, item.getPayload(), offset + index);
                    ViewModelEventBus.getBus().publish(event);
                }
            }

            return deleteResult;
        }
    }

    public void insert(int index, E object, int offset) {
        synchronized (this.lock) {
            // ArrayList.add throws IndexOutOfBoundsException unless 0 <= index <= size, before any
            // attach or event.
            items.add(index, object);
            if (items.get(index).equals(object)) {

                Payload item = object;
                if (item instanceof ObservableItem) {
                    ((ObservableItem) item).attach(this.handler);
                }

                if (this.activated) {
                    ElementChangeEvent event = new ElementChangeEvent(ChangeType.ADDED, this.id, item.getPayload(), offset + index);
                    ViewModelEventBus.getBus().publish(event);
                }
            }
        }
    }

    public void replace(E old, E newObject, int offset) {
        synchronized (this.lock) {
            // If old is absent, indexOf gives -1 and set throws before anything is detached or
            // published.
            int index = items.indexOf(old);
            items.set(index, newObject);
            if (old instanceof ObservableItem) {
                ((ObservableItem) old).detach(this.handler);
            }

            Payload item = newObject;
            if (item instanceof ObservableItem) {
                ((ObservableItem) item).attach(this.handler);
            }

            if (this.activated) {
                // The CHANGED event carries the new object's payload at the old object's position.
                ElementChangeEvent event = new ElementChangeEvent(ChangeType.CHANGED, this.id, item.getPayload(), offset + index);
                ViewModelEventBus.getBus().publish(event);
            }
        }
    }

    public boolean append(E object, int offset) {
        synchronized (this.lock) {
            this.insert(items.size(), object, offset);
            // True after the insert above puts the object at the end.
            return items.contains(object);
        }
    }

    public void clear(int offset) {
        synchronized (this.lock) {
            // Walks from the end so each removal leaves the indices still to visit unchanged; for
            // three distinct items and offset 0, REMOVED events come for positions 2, 1 and 0.
            for (int i = items.size() - 1; i >= 0; --i) {
                this.remove(items.get(i), offset);
            }
        }
    }

    @Override
    public Iterator<E> iterator() {
        // The ArrayList iterator is created without taking the lock and is handed, together with
        // this list, to SyncIterator.
        return new SyncIterator(this, items.iterator());
    }
}
