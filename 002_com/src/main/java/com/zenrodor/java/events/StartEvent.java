/*
 * Event with no data; equality holds between any two StartEvent instances, never with null.
 */
package com.zenrodor.java.events;

public class StartEvent implements Event2 {

    @Override
    public boolean equals(Object obj) {
        if (obj != null && obj instanceof StartEvent) {
            return true;
        }

        return false;
    }
}
