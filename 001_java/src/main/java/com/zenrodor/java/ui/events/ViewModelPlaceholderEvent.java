/*
 * Empty class outside the ViewModelException hierarchy, so it cannot be published on the view
 * model bus.
 */
package com.zenrodor.java.ui.events;

public class ViewModelPlaceholderEvent {

    public ViewModelPlaceholderEvent() {
        super();
    }
}
