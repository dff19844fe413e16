/*
 * Empty base type for events on the LogSink state stream; subclasses add the data.
 */
package com.zenrodor.java.event;

public abstract class StateEvent {

    protected StateEvent() {

    }
}
