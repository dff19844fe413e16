package com.zenrodor.java.location.sync;

/**
 * Abstract event class representing events published when {@link com.zenrodor.java.mobilelocation.MobileLocation} implementations run tasks and have results.
 */
public abstract class MobileLocationEvent {

}
