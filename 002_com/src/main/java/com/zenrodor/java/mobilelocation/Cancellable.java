/*
 * Single cancel hook that the conflict handler interfaces extend.
 */
package com.zenrodor.java.mobilelocation;

public interface Cancellable {
    public void cancel();
}
