/*
 * Declares the callbacks that receive session state events, first when a state is entered and then
 * when it becomes current.
 */
package com.zenrodor.java.core;

import com.zenrodor.java.events.Event2;
import com.zenrodor.java.usermanagement.ServiceLifecycle;

public interface SessionStateListener extends ServiceLifecycle {
    void onStateEntered(Event2 event2);
    void onStateChanged(Event2 event2);
}
