/*
 * Static entry point that forwards every call unchanged to the CloudService held in the public
 * static field service. Nothing here checks or caches results; each method reads the field at call
 * time, so it must be assigned before the first call, and assigning a different implementation
 * redirects all later calls.
 */
package com.zenrodor.java.api;

import com.zenrodor.java.authenticator.Authenticator2;
import com.zenrodor.java.local.LocalAuthenticator;
import com.zenrodor.java.storage.StorageApiRevision;

import java.util.Map;

public class ServiceFacade {

    /**
     * Public and unsynchronized; while it is null every method in this class throws
     * NullPointerException.
     */
    public static CloudService service;

    public static Authenticator2 getSession() {
        return service.getSession();
    }

    /**
     * Returns whatever Authenticator2 the backing service produces for this LocalAuthenticator; no
     * session is stored here, so getSession() depends solely on the service.
     */
    public static Authenticator2 login(LocalAuthenticator user) {
        return service.login(user);
    }

    public static String getBaseUrl() {
        return service.getBaseUrl();
    }

    /**
     * The sixteen endpoint accessors pass the Revision straight through; which map belongs to
     * which revision is decided entirely by the CloudService implementation.
     */
    public static Map<String, String> getEndpointsA(Revision revision) {
        return service.getEndpointsA(revision);
    }

    public static Map<String, String> getEndpointsB(Revision revision) {
        return service.getEndpointsB(revision);
    }

    public static Map<String, String> getEndpointsC(Revision revision) {
        return service.getEndpointsC(revision);
    }

    public static Map<String, String> getEndpointsD(Revision revision) {
        return service.getEndpointsD(revision);
    }

    public static Map<String, String> getEndpointsE(Revision revision) {
        return service.getEndpointsE(revision);
    }

    public static Map<String, String> getEndpointsF(Revision revision) {
        return service.getEndpointsF(revision);
    }

    public static Map<String, String> getEndpointsH(Revision revision) {
        return service.getEndpointsH(revision);
    }

    public static Map<String, String> getEndpointsI(Revision revision) {
        return service.getEndpointsI(revision);
    }

    public static Map<String, String> getEndpointsG(Revision revision) {
        return service.getEndpointsG(revision);
    }

    public static Map<String, String> getEndpointsJ(Revision revision) {
        return service.getEndpointsJ(revision);
    }

    public static Map<String, String> getEndpointsK(Revision revision) {
        return service.getEndpointsK(revision);
    }

    public static Map<String, String> getEndpointsL(Revision revision) {
        return service.getEndpointsL(revision);
    }

    public static Map<String, String> getEndpointsM(Revision revision) {
        return service.getEndpointsM(revision);
    }

    public static Map<String, String> getEndpointsN(Revision revision) {
        return service.getEndpointsN(revision);
    }

    public static Map<String, String> getEndpointsO(Revision revision) {
        return service.getEndpointsO(revision);
    }

    public static Map<String, String> getEndpointsP(Revision revision) {
        return service.getEndpointsP(revision);
    }

    // The names the providers call the members above by; the revision may come as the
    // StorageApiRevision a provider saved.

    public static Authenticator2 getLocal() {
        return getSession();
    }

    public static Authenticator2 createAuthenticator(LocalAuthenticator user) {
        return login(user);
    }

    private static Revision toRevision(StorageApiRevision revision) {
        return revision instanceof Revision ? (Revision) revision : Revision.fromId(revision.asId());
    }

    public static Map<String, String> getCredentials(StorageApiRevision revision) {
        return getEndpointsA(toRevision(revision));
    }

    public static Map<String, String> forRevision(StorageApiRevision revision) {
        return getEndpointsB(toRevision(revision));
    }

    public static Map<String, String> getSugarSyncSettings(StorageApiRevision revision) {
        return getEndpointsC(toRevision(revision));
    }

    public static Map<String, String> getStorageConfig(StorageApiRevision revision) {
        return getEndpointsD(toRevision(revision));
    }

    public static Map<String, String> getApiKeys(StorageApiRevision revision) {
        return getEndpointsE(toRevision(revision));
    }

    public static Map<String, String> getStratoSettings(StorageApiRevision revision) {
        return getEndpointsF(toRevision(revision));
    }

    public static Map<String, String> getGraphApiKeys(StorageApiRevision revision) {
        return getEndpointsG(toRevision(revision));
    }

    public static Map<String, String> getGraphGermanyApiKeys(StorageApiRevision revision) {
        return getEndpointsH(toRevision(revision));
    }

    public static Map<String, String> getOneDriveKeys(StorageApiRevision revision) {
        return getEndpointsI(toRevision(revision));
    }

    public static Map<String, String> getSettings(StorageApiRevision revision) {
        return getEndpointsJ(toRevision(revision));
    }

    public static Map<String, String> getSharePointOnlineKeys(StorageApiRevision revision) {
        return getEndpointsK(toRevision(revision));
    }

    public static Map<String, String> getConfiguration(StorageApiRevision revision) {
        return getEndpointsL(toRevision(revision));
    }
}
