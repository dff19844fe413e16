/*
 * Lifecycle signals posted to LifecycleSource, which ProtectionService filters to lock, release or
 * time the lock.
 */
package com.zenrodor.java.protection;

public enum LifecycleEvent {
    Start("Start"),
    Resume("Resume"),
    Suspend("Suspend"),
    Exit("Exit"),
    Protect("Protect"),
    NewUserUnlocked("NewUserUnlocked"),
    ResetFailed("ResetFailed");

    /**
     * Each tag holds the same text as its constant's name.
     */
    private String tag;

    LifecycleEvent(String tag) {
        this.tag = tag;
    }

    public final String getTag() {
        return this.tag;
    }
}
