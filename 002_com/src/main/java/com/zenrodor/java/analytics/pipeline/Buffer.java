/*
 * A LinkedList that holds at most capacity items, evicting the oldest on add, and lets its Batcher
 * drop handled items from the front.
 */
package com.zenrodor.java.analytics.pipeline;

import java.util.LinkedList;

class Buffer<T> extends LinkedList<T>
{
    private final int capacity;
    final Batcher owner;

    public Buffer(Batcher owner, int capacity)
    {
        this.owner = owner;
        this.capacity = capacity;
    }

    // drops the oldest item once the capacity is reached
    @Override
    public boolean add(T item)
    {
        if (size() >= capacity)
        {
            removeFirst();
        }
        addLast(item);

        return true;
    }

    /**
     * Removes itemCount items from the front. itemCount must not exceed the size, because
     * removeFirst throws on an empty list.
     */
    public void discard(int itemCount)
    {
        int current = 0;
        while (current++ < itemCount)
        {
            removeFirst();
        }
    }
}
