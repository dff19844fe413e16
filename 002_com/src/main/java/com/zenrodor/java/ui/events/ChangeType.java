/*
 * Kind of change that an ElementChangeEvent reports about its element.
 */
package com.zenrodor.java.ui.events;

public enum ChangeType {
	ADDED, REMOVED, CHANGED
}
