/*
 * Receives the resolution chosen for one conflict; resolve just forwards to handle, and cancel
 * comes from Cancellable.
 */
package com.zenrodor.java.mobilelocation;

public interface ConflictHandler extends Cancellable {
    void handle(ConflictResolution resolution);

    /** Passes the user's decision on. */
    default void resolve(ConflictResolution resolution) {
        handle(resolution);
    }
}
