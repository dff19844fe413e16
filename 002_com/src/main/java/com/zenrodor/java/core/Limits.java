package com.zenrodor.java.core;

/**
 * The location limits of the signed-in account, from its ROOTFOLDERS_MAX policy (a free
 * account may keep fewer locations): how many storage locations may be added and kept.
 */
public class Limits {

    private final int maxLocations;

    Limits(int maxLocations) {
        this.maxLocations = maxLocations;
    }

    public int getMaxProviderCount() {
        return this.maxLocations;
    }

    public int getMaxItemCount() {
        return this.maxLocations;
    }
}
