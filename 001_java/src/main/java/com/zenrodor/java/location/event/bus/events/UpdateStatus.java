/*
 * Outcomes an update of a location can report through LocationUpdateEvent.
 */
package com.zenrodor.java.location.event.bus.events;

public enum UpdateStatus {
    SUCCEEDED,
    REFRESHED,
    CANCELLED,
    FAILED_WITH_ERROR,
}
