/*
 * Contract for a value whose changes are reported to attached listeners.
 */
package com.zenrodor.java.ui.observable;

public interface ObservableItem<T> {

    public void addListener(Listener listener);
    public void removeListener(Listener listener);

    public void attach(Listener listener, T to);
    public void update(T value);

}
