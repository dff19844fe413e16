/*
 * Holds one process-wide MBassador bus for MobileLocationEvent messages, created lazily on the
 * first getInstance call. The bus is configured for synchronous publishing plus asynchronous
 * message dispatch and handler invocation. Publication errors go to a handler that logs their
 * cause.
 */
package com.zenrodor.java.storage.events;

import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.location.sync.MobileLocationEvent;

import net.engio.mbassy.bus.MBassador;
import net.engio.mbassy.bus.config.BusConfiguration;
import net.engio.mbassy.bus.config.Feature;
import net.engio.mbassy.bus.config.IBusConfiguration;
import net.engio.mbassy.bus.error.IPublicationErrorHandler;
import net.engio.mbassy.bus.error.PublicationError;

public class MobileLocationEventBus {

    /**
     * Null until the first getInstance call; because that method is synchronized, two threads
     * cannot build separate buses.
     */
    private static MobileLocationEventBus instance = null;
    private MBassador<MobileLocationEvent> bus;

    private MobileLocationEventBus() {
        IBusConfiguration busConfiguration = new BusConfiguration();
        busConfiguration.addFeature(Feature.SyncPubSub.Default());
        busConfiguration.addFeature(Feature.AsynchronousHandlerInvocation.Default());
        busConfiguration.addFeature(Feature.AsynchronousMessageDispatch.Default());
        busConfiguration.setProperty("bus.id", "MOBILE_LOCATION_EVENT_BUS");
        busConfiguration.setProperty("bus.handlers.error", new IPublicationErrorHandler() {
            @Override
            public void handleError(PublicationError publicationError) {
                Logger.getMobileLocation().errorWithThrowable("mobile-location-event-bus-container constructor | handle-error", publicationError.getCause());
            }
        });
        this.bus = new MBassador<>(busConfiguration);
    }

    public static synchronized MobileLocationEventBus getInstance() {
        if (instance == null) {
            instance = new MobileLocationEventBus();
        }
        return instance;
    }

    /**
     * Static shortcut that also triggers lazy creation, so callers need not call getInstance
     * first.
     */
    public static MBassador<MobileLocationEvent> getBus() {
        return getInstance().bus;
    }

    /** Publishes an event to the handlers asynchronously (the folder tasks' name for getBus().publishAsync). */
    public void publishAsync(MobileLocationEvent event) {
        this.bus.publishAsync(event);
    }
}
