package com.zenrodor.java.mobilelocation;

public interface ConflictHandler extends Cancellable {
    void resolve(ConflictResolution resolution);
}
