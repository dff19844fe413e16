/*
 * Event with no data whose equals is true for any StopEvent.
 */
package com.zenrodor.java.events;

public class StopEvent implements Event2 {

    @Override
    public boolean equals(Object obj) {
        if (obj != null && obj instanceof StopEvent) {
            return true;
        }

        return false;
    }
}
