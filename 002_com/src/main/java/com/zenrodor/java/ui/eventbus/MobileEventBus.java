/*
 * Lazily creates one process-wide MBassador bus for BaseEvent messages and hands it out through
 * the static getBus. The first getBus call runs the private constructor, which configures
 * synchronous publishing, asynchronous dispatch and asynchronous handler invocation. Handler
 * failures are written to standard error instead of reaching the publisher.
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
 * EventBus for the mobile app.
 */
public class MobileEventBus {

    private static MobileEventBus instance;
    private MBassador<BaseEvent> bus;

    private MobileEventBus() {
        // Asynchronous dispatch lets publishAsync return before handlers run; asynchronous
        // invocation then runs each handler on the bus's own threads.
        final IBusConfiguration config = new BusConfiguration().addFeature(Feature.SyncPubSub.Default())
                .addFeature(Feature.AsynchronousHandlerInvocation.Default())
                .addFeature(Feature.AsynchronousMessageDispatch.Default())
                .setProperty("bus.id", "SAMPLEAPP_MOBILE_EVENT_BUS")
                .setProperty("bus.handlers.error", new IPublicationErrorHandler() {
                    @Override
                    public void handleError(final PublicationError publicationError) {
                        // The bus id prefix shows which of the two buses reported the error.
                        System.err.println("SAMPLEAPP_MOBILE_EVENT_BUS: " + publicationError.getMessage()
                                + " - Cause: " + publicationError.getCause());
                    }
                });

        bus = new MBassador<BaseEvent>(config);
    }

    /**
     * Synchronized so that concurrent first calls cannot build two buses.
     */
    private static synchronized MobileEventBus getInstance() {
        if (instance == null) {
            instance = new MobileEventBus();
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
