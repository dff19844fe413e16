/*
 * View-model event that replaces a browser's whole list at once, after a load, a filter or a
 * sort, instead of one event per row. keepSelection tells the browser whether the rows selected
 * before stay selected.
 */
package com.zenrodor.java.ui.core.events;

import com.zenrodor.java.ui.events.ViewModelChangedEvent;

public class ListReloadedEvent extends ViewModelChangedEvent {

    private final boolean keepSelection;

    public ListReloadedEvent(String eventId, boolean keepSelection) {
        super(eventId);
        this.keepSelection = keepSelection;
    }

    public boolean isKeepSelection() {
        return keepSelection;
    }
}
