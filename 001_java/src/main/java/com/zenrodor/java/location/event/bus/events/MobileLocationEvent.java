/*
 * Abstract base with no members; MobileLocationEventBus only carries MobileLocationEvent subclasses.
 */
package com.zenrodor.java.location.event.bus.events;

public abstract class MobileLocationEvent {

}
