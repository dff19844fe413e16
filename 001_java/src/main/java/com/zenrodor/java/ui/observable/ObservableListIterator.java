/*
 * Wraps the backing ArrayList iterator of an ObservableList and holds the list's LOCK for each
 * hasNext and next call, but not across the whole iteration; elements come back as Keyed, and
 * removal through the iterator always throws.
 */
package com.zenrodor.java.ui.observable;

import java.util.Iterator;

class ObservableListIterator implements Iterator {

    final ObservableList list;
    private Iterator iterator;

    public ObservableListIterator (ObservableList list, Iterator iterator){
        super();
        this.list = list;
        this.iterator = iterator;
    }

    @Override
    public boolean hasNext()
    {
        synchronized (this.list.LOCK)
        {
            return iterator.hasNext();
        }
    }

    public Keyed nextItem()
    {
        synchronized (this.list.LOCK)
        {
            return (Keyed)iterator.next();
        }
    }

    @Override
    public void remove()
    {
        throw new RuntimeException("Not implemented");
    }

    @Override
    public Object next() {
        return this.nextItem();
    }

}
