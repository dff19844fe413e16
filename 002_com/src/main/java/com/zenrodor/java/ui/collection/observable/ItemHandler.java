/*
 * Callback that receives an item together with the ObservableItem it came from.
 */
package com.zenrodor.java.ui.collection.observable;

public interface ItemHandler<T> {

    void handle(ObservableItem<T> source, T item);
}
