/*
 * Reports the outcome of a MobileLocation's work on the event bus, pairing the location with a
 * ResultCode and, for errors, the exception.
 */
package com.zenrodor.java.location.sync;

import com.zenrodor.java.mobilelocation.MobileLocation;

public class LocationResultEvent extends MobileLocationEvent {

    private MobileLocation mobileLocation;
    private ResultCode result;
    private Exception error;

    public LocationResultEvent(MobileLocation mobileLocation, ResultCode result) {
        this.mobileLocation = mobileLocation;
        this.result = result;
    }

    /**
     * This constructor always sets FAILED_WITH_ERROR. With the other constructor, getError returns
     * null even if FAILED_WITH_ERROR is passed in.
     */
    public LocationResultEvent(MobileLocation mobileLocation, Exception error) {
        this.mobileLocation = mobileLocation;
        this.result = ResultCode.FAILED_WITH_ERROR;
        this.error = error;
    }

    public MobileLocation getMobileLocation() {
        return mobileLocation;
    }

    public ResultCode getResult() {
        return result;
    }

    public Exception getError() {
        return error;
    }
}
