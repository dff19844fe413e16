/*
 * Wraps another iterator of an ObservableList so that each hasNext and next call runs while
 * holding that list's lock, casting each element to Payload; remove and forEachRemaining always
 * throw.
 */
package com.zenrodor.java.ui.collection.observable;

import java.util.Iterator;
import java.util.function.Consumer;

class SyncIterator implements Iterator {

    private Iterator delegate;

    final ObservableList owner;

    public SyncIterator(ObservableList owner, Iterator delegate) {
        this.owner = owner;
        this.delegate = delegate;
    }

    @Override
    public boolean hasNext() {
        synchronized (this.owner.lock) {
            return delegate.hasNext();
        }
    }

    /**
     * The lock is held only for this one step, not across a hasNext/next pair; an element that is
     * not a Payload raises ClassCastException.
     */
    public Payload nextItem() {
        synchronized (this.owner.lock) {
            return (Payload) delegate.next();
        }
    }

    @Override
    public void remove() {
        throw new RuntimeException("Not implemented");
    }

    @Override
    public void forEachRemaining(Consumer action) {
        throw new RuntimeException("Not implemented");
    }

    @Override
    public Object next() {
        return nextItem();
    }
}
