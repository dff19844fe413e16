/*
 * Defines the provider-side login contract for authenticators. Subclasses implement login, which
 * obtains credentials, and authorizeRequest, which puts them onto an outgoing HttpRequest.
 * getClient supplies the HTTP client for those calls, and StorageOperator uses all three when a
 * server answers Unauthorized.
 */
package com.zenrodor.java.authenticator;

import com.zenrodor.java.task.CancelToken;
import com.zenrodor.java.network.CertificatePinning;
import com.zenrodor.java.network.HttpClient;
import com.zenrodor.java.network.request.HttpRequest;
import com.fasterxml.jackson.annotation.JsonIgnore;

public abstract class Authenticator extends AuthenticatorBase {

    protected Authenticator() {
        super();
    }

    /**
     * Logs in to the cloud service.
     *
     * @param cancelToken The cancel token
     */
    public abstract void login(CancelToken cancelToken);

    /**
     * Updates HttpRequest with required data, e.g. access token.
     *
     * @param httpRequest The HttpRequest
     */
    public abstract void authorizeRequest(HttpRequest httpRequest);

    /**
     * Gets an HttpClient used for communication with cloud storage service
     *
     * @return The HttpClient
     */
    // The names the operators call authorizeRequest by.

    public void authenticate(HttpRequest httpRequest) {
        authorizeRequest(httpRequest);
    }

    public void authorize(HttpRequest httpRequest) {
        authorizeRequest(httpRequest);
    }

    public void refreshAccessToken(CancelToken cancelToken) {
        login(cancelToken);
    }

    @JsonIgnore
    protected HttpClient getClient() {
        // The client is taken from the CertificatePinning singleton on every call rather than kept
        // in a field, and @JsonIgnore keeps it out of serialized state.
        return CertificatePinning.getInstance().createDefaultClient();
    }

    @JsonIgnore
    protected HttpClient getHttpClient() {
        return getClient();
    }
}
