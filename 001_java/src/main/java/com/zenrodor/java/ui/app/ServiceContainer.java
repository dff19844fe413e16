/*
 * Builds one instance each of the session's services and wires them together in the constructor,
 * then only hands them out through getters. Fields are never reassigned, so every caller of a
 * getter sees the same objects for the container's lifetime.
 */
package com.zenrodor.java.ui.app;

import com.zenrodor.java.event.LogSink;
import com.zenrodor.java.mobile.MobileLocationCache;
import com.zenrodor.java.protection.LifecycleSource;
import com.zenrodor.java.protection.ProtectionService;
import com.zenrodor.java.protection.SessionStateHolder;

public class ServiceContainer {
    private LogSink authenticationService;
    private LifecycleSource store;
    private SessionStateHolder coreService;
    private ProtectionService syncService;
    private MobileLocationCache mobileLocations;

    public ServiceContainer() {
        authenticationService = new LogSink();
        store = new LifecycleSource();
        // The construction order is required. The holder takes the two objects made above, the
        // protection service needs the holder's protection settings as well as the store, and the
        // location cache is built from the holder, so each must exist before the next.
        coreService = new SessionStateHolder(authenticationService, store);
        syncService = new ProtectionService(store, coreService.getSettings().getProtectionSettings());
        mobileLocations = new MobileLocationCache(coreService);
    }

    public LogSink getAuthenticationService() {
        return authenticationService;
    }

    public LifecycleSource getStore() {
        return store;
    }

    public SessionStateHolder getCoreService() {
        return coreService;
    }

    public ProtectionService getSyncService() {
        return syncService;
    }

    public MobileLocationCache getMobileLocations() {
        return mobileLocations;
    }

    /**
     * The authentication events channel, under the name the application object uses.
     */
    public LogSink getLogSink() {
        return authenticationService;
    }

    /**
     * The session core, under the name the application object uses.
     */
    public SessionStateHolder getCore() {
        return coreService;
    }

    /**
     * The app lock service, under the name the application object uses.
     */
    public ProtectionService getProtection() {
        return syncService;
    }

    /**
     * The lifecycle events, under the name the application object uses.
     */
    public LifecycleSource getLifecycle() {
        return store;
    }
}
