/*
 * A callback with two operations. resetLegacy is marked deprecated, while flush is not.
 */
package com.zenrodor.java.c.i.service;

public interface ServiceListener {
    @Deprecated
    void resetLegacy();
    void flush();
}
