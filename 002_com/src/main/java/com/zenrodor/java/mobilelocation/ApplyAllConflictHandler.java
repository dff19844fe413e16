package com.zenrodor.java.mobilelocation;

public interface ApplyAllConflictHandler extends Cancellable {
    void handle(ConflictResolution resolution, boolean applyToAll);

    /** Passes the user's decision on, and whether it holds for all further conflicts of the task. */
    default void selectResolution(ConflictResolution resolution, boolean applyToAll) {
        handle(resolution, applyToAll);
    }
}
