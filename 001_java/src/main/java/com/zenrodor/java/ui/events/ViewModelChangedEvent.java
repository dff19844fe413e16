package com.zenrodor.java.ui.events;

public class ViewModelChangedEvent<E> extends ViewModelException {
    private ViewModelChangedEventType changeType;
    private E element;
    private int elementIndex;

    protected ViewModelChangedEvent(String eventId) {
        super(eventId);
    }
    
    public ViewModelChangedEvent(ViewModelChangedEventType changeType, String eventId, E element, int elementIndex) {
        this(eventId);
        this.changeType = changeType;
        this.element = element;
        this.elementIndex = elementIndex;
    }

    public ViewModelChangedEventType getChangeType() {
        return this.changeType;
    }
    
    public int getElementIndex() {
        return this.elementIndex;
    }

    public E getElement() {
        return this.element;
    }

    /**
     * The changed element, under the name the browsers use.
     */
    public E getItem() {
        return this.element;
    }

    /**
     * The changed element's position, under the name the browsers use.
     */
    public int getIndex() {
        return this.elementIndex;
    }

    /**
     * The changed element, under the name the activities view uses.
     */
    public E getViewModel() {
        return this.element;
    }

    /**
     * The kind of change, under the name the activities view uses.
     */
    public ViewModelChangedEventType getEventType() {
        return this.changeType;
    }
}
