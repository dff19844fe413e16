/*
 * Empty concrete class with no members; it does not extend BaseEvent.
 */
package com.zenrodor.java.ui.eventbus;

public class EventMarker {

}
