/*
 * Holds one lazily created MBassador bus typed to StorageEvent, reached only through the static
 * getBus. The private constructor turns on synchronous publish and subscribe, asynchronous handler
 * invocation and asynchronous dispatch. It sends each publication error's cause to the storages
 * logger.
 */
package com.zenrodor.java.storage.event;

import com.zenrodor.java.logging.Logger;

import net.engio.mbassy.bus.MBassador;
import net.engio.mbassy.bus.config.BusConfiguration;
import net.engio.mbassy.bus.config.Feature;
import net.engio.mbassy.bus.config.IBusConfiguration;
import net.engio.mbassy.bus.error.IPublicationErrorHandler;
import net.engio.mbassy.bus.error.PublicationError;

public class StorageEventBus {
	private static StorageEventBus instance;
	private MBassador<StorageEvent> bus;
	
	private StorageEventBus() {	
		IBusConfiguration busConfiguration = new BusConfiguration()
			.addFeature(Feature.SyncPubSub.Default())
			.addFeature(Feature.AsynchronousHandlerInvocation.Default())
			.addFeature(Feature.AsynchronousMessageDispatch.Default());
		busConfiguration.setProperty("bus.id", "STORAGES_EVENT_BUS")
		.setProperty("bus.handlers.error", new IPublicationErrorHandler() {
			@Override
			public void handleError(PublicationError error) {
				Logger.getStorages().errorWithThrowable("storages-event-bus-container constructor | handle-error", error.getCause());
			}
		});
		this.bus = new MBassador<StorageEvent>(busConfiguration);
	}
	
	/**
	 * Synchronized so that two threads making the first call cannot each build a bus. Every getBus
	 * call takes this lock, even after the instance exists.
	 */
	private static synchronized StorageEventBus getInstance() {
		if(instance == null) {
			instance = new StorageEventBus();
		}
		return instance;
	}
	
	public static MBassador<StorageEvent> getBus() {
		return getInstance().bus;
	}
}
