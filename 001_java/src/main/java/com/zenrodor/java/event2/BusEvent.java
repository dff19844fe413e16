package com.zenrodor.java.event2;

/**
 * Base class of all events published on the {@link EventBus}.
 */
public abstract class BusEvent {
}
