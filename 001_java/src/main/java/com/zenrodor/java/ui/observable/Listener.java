/*
 * Callback that receives an Observer2 and a value of its type.
 */
package com.zenrodor.java.ui.observable;

public interface Listener<T> {

    public void onItemChanged2(Observer2<T> value, T parent);

}
