/*
 * Base for storage operators whose requests share one retry-on-401 path. fetchWithRetry sends a
 * request through the authenticator's client. On an Unauthorized reply it refreshes the
 * credentials, signs the request again and sends it once more. Either reply is then mapped: the
 * listed 2xx codes and 304 return the exchange, 404 and 400 become specific storage exceptions,
 * and anything else, including a network failure, becomes a CloudStorageException.
 */
package com.zenrodor.java.cloud.provider;

import com.zenrodor.java.storage.exception.CloudStorageException;
import com.zenrodor.java.storage.exception.ConflictException;
import com.zenrodor.java.storage.exception.NotExistException;
import com.zenrodor.java.error.CancellationToken;
import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.network.HttpExchange;
import com.zenrodor.java.network.Request;
import com.zenrodor.java.network.http.HttpStatus;
import com.zenrodor.java.network.exception.NetworkException;

public abstract class AuthRetryProvider extends ProviderAdapter {
    public AuthRetryProvider(AbstractProvider authenticator) {
        super(authenticator);
    }

    /**
     * The cast holds for instances built through the constructor, which accepts only an
     * AbstractProvider.
     */
    public AbstractProvider getTypedAuthenticator() {
        return (AbstractProvider) super.getAuthenticator();
    }

    public HttpExchange fetchWithRetry(Request request, CancellationToken token) throws CancelledException, CloudStorageException {
        try {
            // Cancellation is checked before sending and after each blocking step, so a cancelled
            // token stops the call with CancelledException before any further request is issued.
            token.throwIfCancelled();
            HttpExchange response = this.getTypedAuthenticator().getClient().executeWithBody(request, token);
            token.throwIfCancelled();

            if (response.getStatusCode() == HttpStatus.Unauthorized) {
                // Only one refresh and one resend are tried; a second 401 falls through to the
                // generic CloudStorageException below.
                this.getTypedAuthenticator().refreshAuth(token);
                token.throwIfCancelled();
                // The request still carries the old credentials, so it must be signed again after
                // the refresh or the resend would fail the same way.
                this.getTypedAuthenticator().authenticate(request);

                HttpExchange authenticatedResponse = this.getTypedAuthenticator().getClient().executeWithBody(request, token);
                token.throwIfCancelled();
                // The accepted statuses are the 2xx codes listed here plus 304 NotModified; any
                // other code is treated as an error.
                if (authenticatedResponse.getStatusCode() != HttpStatus.OK && authenticatedResponse.getStatusCode() != HttpStatus.Created && authenticatedResponse.getStatusCode() != HttpStatus.Accepted && authenticatedResponse.getStatusCode() != HttpStatus.NonAuthorativeInformation && authenticatedResponse.getStatusCode() != HttpStatus.NoContent && authenticatedResponse.getStatusCode() != HttpStatus.ResetContent && authenticatedResponse.getStatusCode() != HttpStatus.PartialContent && authenticatedResponse.getStatusCode() != HttpStatus.MultiStatus && authenticatedResponse.getStatusCode() != HttpStatus.AlreadyReported && authenticatedResponse.getStatusCode() != HttpStatus.IMUsed && authenticatedResponse.getStatusCode() != HttpStatus.NotModified) {
                    // 404 maps to NotExistException and 400 to ConflictException, so callers can
                    // catch these two cases apart from the generic failure.
                    if (authenticatedResponse.getStatusCode() == HttpStatus.NotFound) {
                        throw new NotExistException();
                    } else if (authenticatedResponse.getStatusCode() == HttpStatus.BadRequest) {
                        throw new ConflictException();
                    }

                    throw new CloudStorageException();
                }

                return authenticatedResponse;
            }

            if (response.getStatusCode() != HttpStatus.OK && response.getStatusCode() != HttpStatus.Created && response.getStatusCode() != HttpStatus.Accepted && response.getStatusCode() != HttpStatus.NonAuthorativeInformation && response.getStatusCode() != HttpStatus.NoContent && response.getStatusCode() != HttpStatus.ResetContent && response.getStatusCode() != HttpStatus.PartialContent && response.getStatusCode() != HttpStatus.MultiStatus && response.getStatusCode() != HttpStatus.AlreadyReported && response.getStatusCode() != HttpStatus.IMUsed && response.getStatusCode() != HttpStatus.NotModified) {
                if (response.getStatusCode() == HttpStatus.NotFound) {
                    throw new NotExistException();
                } else if (response.getStatusCode() == HttpStatus.BadRequest) {
                    throw new ConflictException();
                }

                throw new CloudStorageException();
            }

            return response;
        } catch (NetworkException e) {
            throw new CloudStorageException();
        }
    }

    @Override
    public Authenticator getAuthenticator() {
        return this.getTypedAuthenticator();
    }
}
