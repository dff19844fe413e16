/*
 * Change event whose type is always CHANGED, carrying the element, its index and an extra value of
 * any type.
 */
package com.zenrodor.java.ui.events;

public class ValueChangedEvent<E, T> extends ViewModelChangedEvent<E> {
    private T value;
    
    public ValueChangedEvent(String eventId, E element, T value, int elementIndex) {
        super(ViewModelChangedEventType.CHANGED, eventId, element, elementIndex);
        this.value = value;
    }

    public T getValue() {
        return value;
    }
}
