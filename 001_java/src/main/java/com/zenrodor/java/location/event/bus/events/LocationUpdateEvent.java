/*
 * Reports the outcome of an update of one MobileLocation as an UpdateStatus, optionally with the
 * exception behind a failure. The exception constructor always sets FAILED_WITH_ERROR, so an event
 * built with an exception always carries that status.
 */
package com.zenrodor.java.location.event.bus.events;

import com.zenrodor.java.mobile.MobileLocation;

public class LocationUpdateEvent extends MobileLocationEvent {

    private MobileLocation mobileLocation;
    private UpdateStatus status;
    private Exception exception;

    public LocationUpdateEvent(MobileLocation mobileLocation, UpdateStatus status) {

        this.mobileLocation = mobileLocation;
        this.status = status;
    }

    public LocationUpdateEvent(MobileLocation mobileLocation, Exception exception) {

        this.mobileLocation = mobileLocation;
        this.status = UpdateStatus.FAILED_WITH_ERROR;
        this.exception = exception;
    }

    public MobileLocation getMobileLocation() {
        return mobileLocation;
    }

    public UpdateStatus getStatus() {
        return this.status;
    }

    public Exception getException() {
        return exception;
    }

    /**
     * Two events are equal when location, status and exception all match; the reference fields are
     * compared null-safely, so two null locations or two null exceptions count as equal.
     */
    @Override
    public boolean equals(Object o) {

        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        LocationUpdateEvent that = (LocationUpdateEvent) o;

        if (mobileLocation != null ? !mobileLocation.equals(that.mobileLocation) : that.mobileLocation != null)
            return false;
        if (status != that.status) return false;
        return exception != null ? exception.equals(that.exception) : that.exception == null;
    }

    @Override
    public int hashCode() {

        int result = mobileLocation != null ? mobileLocation.hashCode() : 0;
        result = 31 * result + (status != null ? status.hashCode() : 0);
        result = 31 * result + (exception != null ? exception.hashCode() : 0);
        return result;
    }
}
