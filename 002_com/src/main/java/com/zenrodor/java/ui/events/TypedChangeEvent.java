/*
 * Change event that is always of kind CHANGED and carries an extra payload of type T beside the
 * element.
 */
package com.zenrodor.java.ui.events;

public class TypedChangeEvent<E, T> extends ElementChangeEvent<E> {
	private T payload;

	public TypedChangeEvent(String eventId, E element, T payload, int elementIndex) {
		super(ChangeType.CHANGED, eventId, element, elementIndex);

		this.payload = payload;
	}

	public T getPayload() {
		return this.payload;
	}
}
