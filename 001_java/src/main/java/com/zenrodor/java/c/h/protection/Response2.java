/*
 * Pairs a SyncItemRef phase with a ProtectionSettings snapshot. Both are stored as given, and
 * either may be null.
 */
package com.zenrodor.java.c.h.protection;

public class Response2 {

    private SyncItemRef phase;
    private ProtectionSettings settings;

    public Response2(SyncItemRef phase, ProtectionSettings settings) {
        this.phase = phase;
        this.settings = settings;
    }

    public SyncItemRef getPhase() {
        return phase;
    }

    public ProtectionSettings getSettings() {
        return settings;
    }

}
