/*
 * Receives W3C DOM events, not JavaFX ones, and forwards each one with the captured ZenrodorApp
 * to DialogFactory.onAppEvent.
 */
package com.zenrodor.java.ui.util.dialogs;

import com.zenrodor.java.ui.ZenrodorApp;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

/**
 * DOM event listener that hands each event to {@link DialogFactory#onAppEvent}.
 */
final class AppEventListener implements EventListener {

    /**
     * the application
     */
    private final ZenrodorApp app;

    /**
     * Immutable constructor
     * @param app the application
     */
    private AppEventListener(final ZenrodorApp app) {

        this.app = app;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void handleEvent(final Event event) {

        // The DOM event passes on uncast, so the listener can be attached for any DOM event type;
        // the app reference never changes.
        DialogFactory.onAppEvent(this.app, event);
    }

    /**
     * Creates a new {@link AppEventListener} for the given parameters.
     * @param app the application
     * @return the newly generated {@link AppEventListener}
     */
    public static EventListener create(final ZenrodorApp app) {

        // Typed as the DOM EventListener interface, so it can be added to a DOM event target.
        return new AppEventListener(app);
    }
}
