/*
 * Event pairing a Task2 as its source with a FailedTaskHandler as its target; PairEventFilter
 * routes only this type to its handlers.
 */
package com.zenrodor.java.location.event.bus.events;

import com.zenrodor.java.mobile.FailedTaskHandler;
import com.zenrodor.java.mobile.Task2;

public class OperationFailedException extends Event2 {

    private FailedTaskHandler target;
    private Task2 source;

    public OperationFailedException(Task2 source, FailedTaskHandler target) {

        this.source = source;
        this.target = target;
    }

    public Task2 getSource() {
        return this.source;
    }

    public FailedTaskHandler getTarget() {
        return this.target;
    }
}
