package com.zenrodor.java.ui.collection.observable;

public interface ItemHandler<T> {

    void handle(ChangeListener2<T> source, T item);
}
