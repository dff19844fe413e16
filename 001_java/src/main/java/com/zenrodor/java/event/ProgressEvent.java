/*
 * Empty base type for events on the LogSink progress stream; subclasses add the data.
 */
package com.zenrodor.java.event;

public abstract class ProgressEvent {

    protected ProgressEvent() {

    }
}
