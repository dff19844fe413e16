/*
 * Abstract base with no members; MobileLocationEventBus only carries Event2 subclasses.
 */
package com.zenrodor.java.location.event.bus.events;

public abstract class Event2 {

}
