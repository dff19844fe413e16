/*
 * Lazily builds one MBassador bus and hands it out through getBus. The bus publishes
 * synchronously, runs handlers and dispatches messages asynchronously, and carries a bus id and
 * LoggingErrorHandler as configuration properties. getInstance creates the holder on its first
 * call; the holder publishes, subscribes and unsubscribes on the bus for its callers.
 */
package com.zenrodor.java.event2;

import net.engio.mbassy.bus.MBassador;
import net.engio.mbassy.bus.config.BusConfiguration;
import net.engio.mbassy.bus.config.Feature;
import net.engio.mbassy.bus.config.IBusConfiguration;

/**
 * Holds the single {@link MBassador} instance on which {@link BusEvent}s are published.
 */
public class EventBus {

    private static EventBus instance;
    private MBassador<BusEvent> bus;

    private EventBus() {
            // configure the bus
            IBusConfiguration busConfig = new BusConfiguration()
                .addFeature(Feature.SyncPubSub.Default())
                .addFeature(Feature.AsynchronousHandlerInvocation.Default(20, 100))
                .addFeature(Feature.AsynchronousMessageDispatch.Default().setNumberOfMessageDispatchers(10))
                .setProperty("bus.id", "EXAMPLE_MOBILE_EVENT_BUS")
                .setProperty("bus.handlers.error", LoggingErrorHandler.getInstance());

            bus = new MBassador<BusEvent>(busConfig);
    }

    public static synchronized EventBus getInstance() {
        if(instance == null) {
            instance = new EventBus();
        }

        return instance;
    }

    /**
     * Every caller gets the same bus, so a handler subscribed by one caller sees events published
     * by any other.
     */
    public static MBassador<BusEvent> getBus() {
        return getInstance().bus;
    }

    /**
     * Hands the event to the bus's dispatchers and returns at once.
     */
    public void publishAsync(BusEvent event) {
        bus.publishAsync(event);
    }

    public void subscribe(Object listener) {
        bus.subscribe(listener);
    }

    public void unsubscribe(Object listener) {
        bus.unsubscribe(listener);
    }
}
