/*
 * Holds one user session: application settings plus a ServiceContainer built on construction. The
 * session subscribes itself to the mobile-location and general event buses so its handlers keep
 * the location cache current. Location update events add, refresh or drop cached locations and
 * relay an outcome on the storage event bus. User change events trim the cache to the user's
 * location limit. exit() and reset() log at once, but the rest of their work runs only when the
 * returned Completable is subscribed.
 */
package com.zenrodor.java.ui.app;

import com.zenrodor.java.storage.event.StorageEventBus;
import com.zenrodor.java.storage.event.provider.ProviderResultCode;
import com.zenrodor.java.storage.event.provider.ProviderResultEvent;
import com.zenrodor.java.storage.model.StorageType;
import com.zenrodor.java.core.AppInfo;
import com.zenrodor.java.core.FileUtils;
import com.zenrodor.java.file.LocalFile;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.task.CancelToken;
import com.zenrodor.java.mobile.MobileLocation;
import com.zenrodor.java.location.event.bus.MobileLocationEventBus;
import com.zenrodor.java.location.event.bus.events.LocationUpdateEvent;
import com.zenrodor.java.network.CertificatePinning;
import com.zenrodor.java.event2.EventBus;
import com.zenrodor.java.event2.UserChangeEvent;
import com.zenrodor.java.event2.UserChangeEventType;
import com.zenrodor.java.ui.app.storage.ApplicationSettingsStore;
import com.zenrodor.java.ui.display.ProviderNames;
import com.zenrodor.java.ui.settings.ApplicationSettings;

import io.reactivex.Completable;

import java.util.ArrayList;
import java.util.List;

import net.engio.mbassy.listener.Filter;
import net.engio.mbassy.listener.Handler;

/**
 * All-in-one class for user session specific variables.
 */
public class AppSession {

    /**
     * Built around a new ApplicationSettingsStore; reset() later clears it in place, so the same
     * instance lives for the whole session.
     */
    ApplicationSettings locationController;
    ServiceContainer services;

    public AppSession() {
        locationController = new ApplicationSettings(new ApplicationSettingsStore());
        services = new ServiceContainer();

        // Subscribing in the constructor means handlers can fire as soon as the object exists, and
        // services must already be set by then, because both handlers read it.
        MobileLocationEventBus.getBus().subscribe(this);
        EventBus.getBus().subscribe(this);
    }

    public ApplicationSettings getLocationController() {
        return locationController;
    }

    public ServiceContainer getServices() {
        return services;
    }

    /**
     * The session's services, under the name the application object uses.
     */
    public ServiceContainer services() {
        return services;
    }

    /**
     * The application settings, under the name the application object uses.
     */
    public ApplicationSettings getApplicationSettings() {
        return locationController;
    }

    /**
     * Clears the session and starts its services again (see {@link #reset()}); the sign-out runs it.
     */
    public Completable startServices() {
        return reset();
    }

    public Completable exit() {
        Logger.getCommon().info("common-zenrodor-app exit");

        return Completable.create(emitter -> {
            services.getMobileLocations().clearPresentationCache();

            emitter.onComplete();
        });
    }

    public Completable reset() {
        Logger.getCommon().info("common-zenrodor-app reset");

        // Built here but not run yet; the chain below subscribes it first.
        Completable unsubscribe = Completable.create(emitter -> {
            MobileLocationEventBus.getBus().unsubscribe(this);
            EventBus.getBus().unsubscribe(this);

            emitter.onComplete();
        });

        Completable subscribe = Completable.create(emitter -> {
            MobileLocationEventBus.getBus().subscribe(this);
            EventBus.getBus().subscribe(this);

            emitter.onComplete();
        });

        // Order matters: handlers are detached first so no location or user event touches the
        // cache while it is cleared. The proxy, settings, location cache and the folder named by
        // the device name are then wiped. Next the sync service starts and the settings state is
        // published, and only then are the handlers attached again. If any step fails, the later
        // steps are skipped, including resubscribing.
        return unsubscribe.andThen(Completable.create(emitter -> {
            CertificatePinning.getInstance().getProxy().reset();

            locationController.reset();
            services.getMobileLocations().clearAll();
            FileUtils.deleteRecursively(LocalFile.fromPath(AppInfo.getDeviceName()));

            emitter.onComplete();
        })).andThen(services.getSyncService().start()).andThen(services.getCoreService().publishSettingsState()).andThen(subscribe);
    }

    /**
     * Runs for user change events that pass the UserChangeEventType filter. The boolean from
     * trimLocations is ignored.
     */
    @Handler(filters = {@Filter(UserChangeEventType.class)})
    public void onUserDidChange(UserChangeEvent ev) {
        trimLocations();
    }

    /**
     * Works on a snapshot copy so removing from the cache does not disturb the list being walked.
     * It drops entries from the front of the copy until the count fits the limit, and reads the
     * limit again on every pass. For example, five locations with a limit of 3 removes the first
     * two in getAll order and returns true. If user keys are null or the cache is empty, nothing
     * is removed and it returns false.
     */
    private boolean trimLocations() { // returns true if locations where changed

        List<MobileLocation> offlineLocations = new ArrayList<>(services.getMobileLocations().getAll());
        boolean updated = false;

        while (!offlineLocations.isEmpty() && services.getCoreService().getUserKeys() != null && offlineLocations.size() > services.getCoreService().getUserKeys().getMaxLocations()) {
            services.getMobileLocations().remove(offlineLocations.get(0));
            offlineLocations.remove(0);
            updated = true;
        }

        return updated;
    }

    /**
     * Does not add the location to the cache. It is added only when a SUCCEEDED update event for
     * it reaches onLocationResult.
     */
    public void initLocation(StorageType type, CancelToken cancelToken) {
        MobileLocation loc = MobileLocation.create(ProviderNames.getDisplayNameForType(type), type, services.getCoreService());
        loc.updateCredentials(cancelToken);
    }

    @Handler
    public void onLocationResult(LocationUpdateEvent result) { // update mobileLocations
        // Statuses not listed here are ignored and publish no notification. Every listed case
        // publishes asynchronously, so listeners may run after this handler returns.
        switch (result.getStatus()) {
            case SUCCEEDED:
                // The order index is set to the current count, which puts the new location last.
                // With 3 cached locations it gets index 3.
                result.getMobileLocation().setOrderIndex(services.getMobileLocations().getAll().size());
                services.getMobileLocations().add(result.getMobileLocation());

                StorageEventBus.getBus().publishAsync(new ProviderResultEvent(ProviderResultCode.SUCCEEDED));
                break;
            case REFRESHED:
                // Added again without a new order index, so a refreshed location keeps whatever
                // index it already carries.
                services.getMobileLocations().add(result.getMobileLocation());

                StorageEventBus.getBus().publishAsync(new ProviderResultEvent(ProviderResultCode.REFRESHED));
                break;
            case FAILED_WITH_ERROR:
                services.getMobileLocations().remove(result.getMobileLocation());

                StorageEventBus.getBus().publishAsync(new ProviderResultEvent(result.getException()));
                break;
            case CANCELLED:
                StorageEventBus.getBus().publishAsync(new ProviderResultEvent(ProviderResultCode.CANCELLED));
                break;
        }


    }
}
