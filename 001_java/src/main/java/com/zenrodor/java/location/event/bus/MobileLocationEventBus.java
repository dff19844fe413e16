/*
 * Holds one MBassador bus typed to MobileLocationEvent, created on the first getBus() call and returned
 * unchanged afterwards, so all publishers and subscribers share it. The private constructor
 * combines synchronous publication with pooled asynchronous handler invocation and ten message
 * dispatchers, tags the bus id, and installs an error handler that sends the cause of each
 * publication error to the mobile-location logger.
 */
package com.zenrodor.java.location.event.bus;

import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.location.event.bus.events.MobileLocationEvent;

import net.engio.mbassy.bus.MBassador;
import net.engio.mbassy.bus.config.BusConfiguration;
import net.engio.mbassy.bus.config.Feature;
import net.engio.mbassy.bus.config.IBusConfiguration;
import net.engio.mbassy.bus.error.IPublicationErrorHandler;
import net.engio.mbassy.bus.error.PublicationError;

public class MobileLocationEventBus {

    // setup the singleton instances
    private static MobileLocationEventBus instance = null;

    private MBassador<MobileLocationEvent> bus;

    private MobileLocationEventBus() {


        // configure the bus
        IBusConfiguration mobiLocationEventBusConfig = new BusConfiguration()
                .addFeature(Feature.SyncPubSub.Default()) // use sync invocation strategy
                .addFeature(Feature.AsynchronousHandlerInvocation.Default(20, 100)) // use async invocation of event handlers
                .addFeature(Feature.AsynchronousMessageDispatch.Default().setNumberOfMessageDispatchers(10)) // use async pool for message dispatch
                .setProperty("bus.id", "MOBILE_LOCATION_EVENT_BUS");

        // Set on the configuration before the MBassador is constructed, so the bus is built with
        // this handler in place.
        mobiLocationEventBusConfig.setProperty("bus.handlers.error", new IPublicationErrorHandler() {
            public void handleError(PublicationError error) {

                Logger.getMobileLocation().errorWithException("mobile-location-event-bus-container constructor | handle-error", error.getCause());
            }
        });

        bus = new MBassador<MobileLocationEvent>(mobiLocationEventBusConfig); // setup MBassador
    }

    private static synchronized MobileLocationEventBus getInstance() {

        // setup the singleton instance
        if (instance == null) {
            instance = new MobileLocationEventBus();
        }

        return instance;
    }

    public static MBassador<MobileLocationEvent> getBus() {

        // get the EventBus
        return getInstance().bus;
    }

}
