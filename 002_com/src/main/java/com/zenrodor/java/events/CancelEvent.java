/*
 * Event with no data; every CancelEvent equals every other one.
 */
package com.zenrodor.java.events;

public class CancelEvent implements Event2 {
	
	@Override
    public boolean equals(Object obj) {
    	if (obj != null && obj instanceof CancelEvent) {
    		return true;
    	}
    	
    	return false;
    }

}
