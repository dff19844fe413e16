/*
 * 001's CloudService: the app credentials of the OAuth providers (from the setting, see
 * storage.CredentialSettings), one map per provider and API revision, and the local location's
 * authenticator. ServiceBinder installs it in api.ServiceFacade.
 */
package com.zenrodor.java.ui.util.dialogs;

import com.zenrodor.java.api.CloudService;
import com.zenrodor.java.api.Revision;
import com.zenrodor.java.authenticator.Authenticator2;
import com.zenrodor.java.local.LocalAuthenticator;
import com.zenrodor.java.storage.CredentialSettings;
import com.zenrodor.java.ui.util.local.LocalAuthentication;

import java.util.Map;

public class CloudProviderCredentials implements CloudService {

    /**
     * The provider whose credentials each endpoint map holds, in the order A to P.
     */
    static final String[] PROVIDERS = {
            "gdrive", "box", "sugarsync", "yandex", "telekom", "strato", "microsoftgraph", "microsoftgraph-de",
            "skydrive", "onedrivebusiness", "sharepointonline", "hubic", "amazonclouddrive", "dropbox", "orange", "egnyte"
    };

    private static Map<String, String> endpoints(int index, Revision revision) {
        return CredentialSettings.read(PROVIDERS[index], revision.asId());
    }

    /**
     * The local location's authenticator for a new location: it asks the user for the folder.
     */
    @Override
    public Authenticator2 getSession() {
        return new LocalAuthentication();
    }

    /**
     * A local location is its own authenticator.
     */
    @Override
    public Authenticator2 login(LocalAuthenticator localAuthenticator) {
        return localAuthenticator;
    }

    /**
     * The base URL of the service from the setting zenrodor.credentials.service.base_url.
     */
    @Override
    public String getBaseUrl() {
        return CredentialSettings.read("service").get("base_url");
    }

    @Override
    public Map<String, String> getEndpointsA(Revision revision) {
        return endpoints(0, revision);
    }

    @Override
    public Map<String, String> getEndpointsB(Revision revision) {
        return endpoints(1, revision);
    }

    @Override
    public Map<String, String> getEndpointsC(Revision revision) {
        return endpoints(2, revision);
    }

    @Override
    public Map<String, String> getEndpointsD(Revision revision) {
        return endpoints(3, revision);
    }

    @Override
    public Map<String, String> getEndpointsE(Revision revision) {
        return endpoints(4, revision);
    }

    @Override
    public Map<String, String> getEndpointsF(Revision revision) {
        return endpoints(5, revision);
    }

    @Override
    public Map<String, String> getEndpointsG(Revision revision) {
        return endpoints(6, revision);
    }

    @Override
    public Map<String, String> getEndpointsH(Revision revision) {
        return endpoints(7, revision);
    }

    @Override
    public Map<String, String> getEndpointsI(Revision revision) {
        return endpoints(8, revision);
    }

    @Override
    public Map<String, String> getEndpointsJ(Revision revision) {
        return endpoints(9, revision);
    }

    @Override
    public Map<String, String> getEndpointsK(Revision revision) {
        return endpoints(10, revision);
    }

    @Override
    public Map<String, String> getEndpointsL(Revision revision) {
        return endpoints(11, revision);
    }

    @Override
    public Map<String, String> getEndpointsM(Revision revision) {
        return endpoints(12, revision);
    }

    @Override
    public Map<String, String> getEndpointsN(Revision revision) {
        return endpoints(13, revision);
    }

    @Override
    public Map<String, String> getEndpointsO(Revision revision) {
        return endpoints(14, revision);
    }

    @Override
    public Map<String, String> getEndpointsP(Revision revision) {
        return endpoints(15, revision);
    }
}
