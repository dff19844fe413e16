/*
 * Kinds of change a ViewModelChangedEvent can report about its element.
 */
package com.zenrodor.java.ui.events;

public enum ViewModelChangedEventType {
    ADDED,
    REMOVED,
    CHANGED
}
