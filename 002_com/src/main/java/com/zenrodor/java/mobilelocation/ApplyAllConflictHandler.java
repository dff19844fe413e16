package com.zenrodor.java.mobilelocation;

public interface ApplyAllConflictHandler extends Cancellable {
    void selectResolution(ConflictResolution resolution, boolean applyToAll);
}
