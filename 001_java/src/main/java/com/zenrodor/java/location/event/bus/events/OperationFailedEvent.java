/*
 * Event pairing an AbstractMobileLocationTask as its source with a FailedTaskHandler as its target; PairEventFilter
 * routes only this type to its handlers.
 */
package com.zenrodor.java.location.event.bus.events;

import com.zenrodor.java.mobile.FailedTaskHandler;
import com.zenrodor.java.mobile.AbstractMobileLocationTask;

public class OperationFailedEvent extends MobileLocationEvent {

    private FailedTaskHandler target;
    private AbstractMobileLocationTask source;

    public OperationFailedEvent(AbstractMobileLocationTask source, FailedTaskHandler target) {

        this.source = source;
        this.target = target;
    }

    public AbstractMobileLocationTask getSource() {
        return this.source;
    }

    public FailedTaskHandler getTarget() {
        return this.target;
    }
}
