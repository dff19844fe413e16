/*
 * Reports an added, removed or changed element together with its index. All three fields are fixed
 * at construction, and the filters in this package inspect the element's type.
 */
package com.zenrodor.java.ui.events;

public class ElementChangeEvent<E> extends BaseEvent {
	private ChangeType changeType;
	private E element;
	private int elementIndex;

	public ElementChangeEvent(ChangeType changeType, String eventId, E element, int elementIndex) {
		super(eventId);

		this.changeType = changeType;
		this.element = element;
		this.elementIndex = elementIndex;
	}

	public ChangeType getChangeType() {
		return this.changeType;
	}

	public int getElementIndex() {
		return this.elementIndex;
	}

	public E getElement() {
		return this.element;
	}
}
