/*
 * Lazily creates one process-wide MBassador bus for view model events and hands it out through the
 * static getBus. It is configured the same way as MobileEventBus but is a separate MBassador
 * instance, so events published here never reach MobileEventBus subscribers. Handler failures are
 * printed to standard error with this bus's own prefix.
 */
package com.zenrodor.java.ui.eventbus;

import com.zenrodor.java.ui.common.utils.eventbus.event.BaseEvent;

import net.engio.mbassy.bus.MBassador;
import net.engio.mbassy.bus.config.BusConfiguration;
import net.engio.mbassy.bus.config.Feature;
import net.engio.mbassy.bus.config.IBusConfiguration;
import net.engio.mbassy.bus.error.IPublicationErrorHandler;
import net.engio.mbassy.bus.error.PublicationError;

/**
 * An event bus for view model changed events.
 */
public class ViewModelEventBus {

    private static ViewModelEventBus instance;
    private MBassador<BaseEvent> bus;

    private ViewModelEventBus() {
        // Synchronous publishing plus asynchronous dispatch and handler invocation let publishers
        // choose publish or publishAsync.
        final IBusConfiguration config = new BusConfiguration().addFeature(Feature.SyncPubSub.Default())
                .addFeature(Feature.AsynchronousHandlerInvocation.Default())
                .addFeature(Feature.AsynchronousMessageDispatch.Default())
                .setProperty("bus.id", "viewModelChangedEventBus")
                .setProperty("bus.handlers.error", new IPublicationErrorHandler() {
                    @Override
                    public void handleError(final PublicationError publicationError) {
                        System.err.println("ViewModelChangedEventBusContainer: " + publicationError.getMessage()
                                + " - Cause: " + publicationError.getCause());
                    }
                });
        bus = new MBassador<>(config);
    }

    /**
     * Synchronized so that concurrent first calls cannot build two buses and split the subscribers
     * between them.
     */
    private static synchronized ViewModelEventBus getInstance() {
        if (instance == null) {
            instance = new ViewModelEventBus();
        }
        return instance;
    }

    /**
     * @return the MBassador event bus
     */
    public static MBassador<BaseEvent> getBus() {
        return getInstance().bus;
    }
}
