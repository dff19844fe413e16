/*
 * Lazily builds one shared MBassador bus for view model events and returns it from getBus. Only
 * ViewModelException subclasses can be published on it.
 */
package com.zenrodor.java.ui.events;

import net.engio.mbassy.bus.MBassador;
import net.engio.mbassy.bus.config.BusConfiguration;
import net.engio.mbassy.bus.config.Feature;
import net.engio.mbassy.bus.config.IBusConfiguration;
import net.engio.mbassy.bus.error.IPublicationErrorHandler;
import net.engio.mbassy.bus.error.PublicationError;

public class ViewModelChangedEventBus {
    private MBassador<ViewModelException> bus;
    private static ViewModelChangedEventBus instance;
    
    private ViewModelChangedEventBus() {
        // Allows synchronous publishing plus asynchronous dispatch, with 10 dispatcher threads and
        // a handler pool of 20 to 100 threads.
        IBusConfiguration config = new BusConfiguration()
            .addFeature(Feature.SyncPubSub.Default())
            .addFeature(Feature.AsynchronousHandlerInvocation.Default(20, 100))
            .addFeature(Feature.AsynchronousMessageDispatch.Default().setNumberOfMessageDispatchers(10))
            .setProperty( "bus.id", "viewModelChangedEventBus" )
            .setProperty( "bus.handlers.error" , new IPublicationErrorHandler() {            
                @Override
                public void handleError(PublicationError e) {
                    // Handler failures are only printed to standard error with their cause.
                    System.err.println("ViewModelChangedEventBusContainer: " + e.getMessage() + " - Cause: " + e.getCause());
                }
            });
        
        this.bus = new MBassador<ViewModelException>(config);
    }
    
    /**
     * Synchronized so that concurrent first calls still create a single bus.
     */
    private static synchronized ViewModelChangedEventBus getInstance() {
        if(instance == null) {
            instance = new ViewModelChangedEventBus();
        }
        
        return instance;
    }
    
    public static MBassador<ViewModelException> getBus() {
        return getInstance().bus;
    }
}
