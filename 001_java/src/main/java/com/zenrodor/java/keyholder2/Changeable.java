/*
 * Lets callers bracket a group of edits: call beginChange before them and endChange after.
 */
package com.zenrodor.java.keyholder2;

public interface Changeable {
    void beginChange();
    void endChange();
}
