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
        // protection service needs the holder's settings state lock as well as the store, and the
        // location cache is built from the holder, so each must exist before the next.
        coreService = new SessionStateHolder(authenticationService, store);
        syncService = new ProtectionService(store, coreService.getSettings().getStateLock());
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
}
