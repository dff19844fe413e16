/*
 * Callback that receives an ObservableItem and a value of its type.
 */
package com.zenrodor.java.ui.observable;

public interface Listener<T> {

    public void onItemChanged(ObservableItem<T> item, T change);

}
