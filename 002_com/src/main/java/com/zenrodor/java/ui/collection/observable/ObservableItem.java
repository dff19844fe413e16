/*
 * Lets an item have an ItemHandler attached or detached, and be notified about an item.
 */
package com.zenrodor.java.ui.collection.observable;

public interface ObservableItem<T> {

    void attach(ItemHandler handler);

    void detach(ItemHandler handler);

    void attachWith(ItemHandler handler, T item);

    void notifyItem(T item);
}
