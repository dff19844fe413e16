/*
 * Marker interface with no members, implemented by each event class here.
 */
package com.zenrodor.java.events;

public interface Event2 {
}
