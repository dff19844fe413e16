/*
 * Exposes a key object, which ObservableList puts in change events.
 */
package com.zenrodor.java.ui.observable;

public interface Keyed
{
    public Object getKey();
}
