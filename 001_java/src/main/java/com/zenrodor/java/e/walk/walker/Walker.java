/*
 * Shared base for the walkers: it holds the storage location they list, the names that
 * LocalFileWalker skips, and a private lock object that getLock hands out for callers to
 * synchronize on.
 */
package com.zenrodor.java.e.walk.walker;

import com.zenrodor.java.mobile.MobileLocation;

import java.util.Arrays;
import java.util.List;

/**
 * Base functionality and lock object for a walker
 */
public abstract class Walker<T> {

    /**
     * Concrete storage implementation
     */
    protected final MobileLocation mobileLocation;

    /**
     * Items with this name will be skipped upon enumeration
     */
    protected List<String> ignoredNames = Arrays.asList(".DS_Store");

    /**
     * Lock object designed for the synchronized keyword
     */
    private final Object LOCK = new Object();

    protected Walker(MobileLocation mobileLocation) {
        this.mobileLocation = mobileLocation;
    }

    public MobileLocation getMobileLocation() {
        return this.mobileLocation;
    }

    /**
     * Use this lock in a synchronized block
     *
     * @return
     */
    public Object getLock() {
        // Returns the same object for the walker's whole life, so every caller synchronizing on it
        // shares one monitor.
        return LOCK;
    }
}
