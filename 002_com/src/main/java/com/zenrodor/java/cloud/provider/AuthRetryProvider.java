package com.zenrodor.java.cloud.provider;

import com.zenrodor.java.storage.exception.CloudStorageException;
import com.zenrodor.java.storage.exception.ConflictException;
import com.zenrodor.java.storage.exception.NotExistException;
import com.zenrodor.java.error.CancellationToken;
import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.network.HttpExchange;
import com.zenrodor.java.network.Request;
import com.zenrodor.java.network.StatusCode;
import com.zenrodor.java.network.exception.NetworkException;

public abstract class AuthRetryProvider extends ProviderAdapter {
    public AuthRetryProvider(AbstractProvider authenticator) {
        super(authenticator);
    }

    public AbstractProvider getTypedAuthenticator() {
        return (AbstractProvider) super.getAuthenticator();
    }

    public HttpExchange fetchWithRetry(Request request, CancellationToken token) throws CancelledException, CloudStorageException {
        try {
            token.throwIfCancelled();
            HttpExchange response = this.getTypedAuthenticator().getClient().executeWithBody(request, token);
            token.throwIfCancelled();

            if (response.getRequest() == StatusCode.Unauthorized) {
                this.getTypedAuthenticator().refreshAuth(token);
                token.throwIfCancelled();
                this.getTypedAuthenticator().authenticate(request);

                HttpExchange authenticatedResponse = this.getTypedAuthenticator().getClient().executeWithBody(request, token);
                token.throwIfCancelled();
                if (authenticatedResponse.getRequest() != StatusCode.OK && authenticatedResponse.getRequest() != StatusCode.Created && authenticatedResponse.getRequest() != StatusCode.Accepted && authenticatedResponse.getRequest() != StatusCode.NonAuthorativeInformation && authenticatedResponse.getRequest() != StatusCode.NoContent && authenticatedResponse.getRequest() != StatusCode.ResetContent && authenticatedResponse.getRequest() != StatusCode.PartialContent && authenticatedResponse.getRequest() != StatusCode.MultiStatus && authenticatedResponse.getRequest() != StatusCode.AlreadyReported && authenticatedResponse.getRequest() != StatusCode.IMUsed && authenticatedResponse.getRequest() != StatusCode.NotModified) {
                    if (authenticatedResponse.getRequest() == StatusCode.NotFound) {
                        throw new NotExistException();
                    } else if (authenticatedResponse.getRequest() == StatusCode.BadRequest) {
                        throw new ConflictException();
                    }

                    throw new CloudStorageException();
                }

                return authenticatedResponse;
            }

            if (response.getRequest() != StatusCode.OK && response.getRequest() != StatusCode.Created && response.getRequest() != StatusCode.Accepted && response.getRequest() != StatusCode.NonAuthorativeInformation && response.getRequest() != StatusCode.NoContent && response.getRequest() != StatusCode.ResetContent && response.getRequest() != StatusCode.PartialContent && response.getRequest() != StatusCode.MultiStatus && response.getRequest() != StatusCode.AlreadyReported && response.getRequest() != StatusCode.IMUsed && response.getRequest() != StatusCode.NotModified) {
                if (response.getRequest() == StatusCode.NotFound) {
                    throw new NotExistException();
                } else if (response.getRequest() == StatusCode.BadRequest) {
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
