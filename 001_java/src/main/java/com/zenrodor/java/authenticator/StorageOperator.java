/*
 * Couples a storage backend to an Authenticator and wraps HTTP calls in one authentication retry.
 * executeWithReauth sends a request, and if the server answers Unauthorized it has the
 * authenticator log in, re-authorizes the same request object and sends it again. Both
 * getAuthenticator methods resolve to the one Authenticator held by AbstractCloudService.
 */
package com.zenrodor.java.authenticator;

import com.zenrodor.java.task.CancelToken;
import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.network.exception.NetworkException;
import com.zenrodor.java.network.request.HttpRequest;
import com.zenrodor.java.network.request.HttpResponse;
import com.zenrodor.java.network.http.HttpStatus;

public abstract class StorageOperator extends AbstractCloudService {

    public StorageOperator(Authenticator authenticator) {
        super(authenticator);
    }

    /**
     * Gets the authenticator instance
     *
     * @return The authenticator
     */
    public Authenticator getAuthenticator2() {
        // The cast holds for instances built through this class's constructor, which accepts only
        // an Authenticator.
        return (Authenticator) super.getAuthenticator();
    }

    /**
     * Executes network request; on an Unauthorized response logs in again,
     * re-authorizes the request and executes it once more
     *
     * @param request The HttpRequest
     * @param token   The cancel token
     * @return The HttpResponse
     * @throws CancelledException The task was cancelled
     * @throws NetworkException   There was a problem with the network connection
     */
    public HttpResponse executeWithReauth(HttpRequest request, CancelToken token) throws CancelledException, NetworkException {
        // Cancellation is checked before and after every network step, so a cancelled task throws
        // CancelledException instead of starting the next call.
        token.throwIfCancelled();

        HttpResponse response = this.getAuthenticator2().getClient().execute(request, token);

        token.throwIfCancelled();

        // Only one retry is made: the second response is returned whatever its status, so a
        // repeated Unauthorized reaches the caller.
        if (response.getStatusCode() == HttpStatus.Unauthorized) {

            this.getAuthenticator2().login(token);

            token.throwIfCancelled();

            // Must come after login so the resent request carries the credentials login just
            // obtained; the first attempt sends the request as given, without calling
            // authorizeRequest here.
            this.getAuthenticator2().authorizeRequest(request);

            response = this.getAuthenticator2().getClient().execute(request, token);

            token.throwIfCancelled();
            return response;
        }

        return response;
    }

    @Override
    public Authenticator getAuthenticator() {
        return this.getAuthenticator2();
    }

    // The names the operators call the members above by.

    public HttpResponse execute(HttpRequest request, CancelToken token) throws CancelledException, NetworkException {
        return executeWithReauth(request, token);
    }

    public HttpResponse executeRequest(HttpRequest request, CancelToken token) throws CancelledException, NetworkException {
        return executeWithReauth(request, token);
    }

    public Authenticator getBaseAuthenticator() {
        return getAuthenticator2();
    }

    public Authenticator getStorageAuthenticator() {
        return getAuthenticator2();
    }
}
