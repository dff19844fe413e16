/*
 * Three phases that Response2 reports alongside a settings snapshot. Each tag equals its
 * constant's name.
 */
package com.zenrodor.java.c.h.protection;

public enum SyncItemRef {
    Initial("Initial"),
    Protected("Protected"),
    Released("Released");

    private String tag;

    SyncItemRef(String tag) {
        this.tag = tag;
    }

    public final String getTag() {
        return tag;
    }
}
