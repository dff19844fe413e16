/*
 * Logs each publication error the event bus reports to standard error as one line: the bus prefix,
 * the error message and the cause. One shared instance is handed out through getInstance, and
 * EventBus registers it.
 */
package com.zenrodor.java.event2;

import net.engio.mbassy.bus.error.IPublicationErrorHandler;
import net.engio.mbassy.bus.error.PublicationError;

/**
 * Error handler that simply logs any bus error to {@code System.err}.
 */
final class LoggingErrorHandler implements IPublicationErrorHandler {

    private static final LoggingErrorHandler INSTANCE = new LoggingErrorHandler();

    private LoggingErrorHandler() {
        // private constructor
    }

    @Override
    public final void handleError(PublicationError error) {
        System.err.println(new StringBuilder()
            .append("EXAMPLE_MOBILE_EVENT_BUS: ")
            .append(error.getMessage()).append(" - Cause: ")
            .append(error.getCause()).toString());
    }

    public static IPublicationErrorHandler getInstance() {
        return INSTANCE;
    }
}
