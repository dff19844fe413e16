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

    public AbstractProvider getTypedAuthenticator() {
        return (AbstractProvider) super.getAuthenticator();
    }

    public HttpExchange fetchWithRetry(Request request, CancellationToken token) throws CancelledException, CloudStorageException {
        try {
            token.throwIfCancelled();
            HttpExchange response = this.getTypedAuthenticator().getClient().executeWithBody(request, token);
            token.throwIfCancelled();

            if (response.getRequest() == HttpStatus.Unauthorized) {
                this.getTypedAuthenticator().refreshAuth(token);
                token.throwIfCancelled();
                this.getTypedAuthenticator().authenticate(request);

                HttpExchange authenticatedResponse = this.getTypedAuthenticator().getClient().executeWithBody(request, token);
                token.throwIfCancelled();
                if (authenticatedResponse.getRequest() != HttpStatus.OK && authenticatedResponse.getRequest() != HttpStatus.Created && authenticatedResponse.getRequest() != HttpStatus.Accepted && authenticatedResponse.getRequest() != HttpStatus.NonAuthorativeInformation && authenticatedResponse.getRequest() != HttpStatus.NoContent && authenticatedResponse.getRequest() != HttpStatus.ResetContent && authenticatedResponse.getRequest() != HttpStatus.PartialContent && authenticatedResponse.getRequest() != HttpStatus.MultiStatus && authenticatedResponse.getRequest() != HttpStatus.AlreadyReported && authenticatedResponse.getRequest() != HttpStatus.IMUsed && authenticatedResponse.getRequest() != HttpStatus.NotModified) {
                    if (authenticatedResponse.getRequest() == HttpStatus.NotFound) {
                        throw new NotExistException();
                    } else if (authenticatedResponse.getRequest() == HttpStatus.BadRequest) {
                        throw new ConflictException();
                    }

                    throw new CloudStorageException();
                }

                return authenticatedResponse;
            }

            if (response.getRequest() != HttpStatus.OK && response.getRequest() != HttpStatus.Created && response.getRequest() != HttpStatus.Accepted && response.getRequest() != HttpStatus.NonAuthorativeInformation && response.getRequest() != HttpStatus.NoContent && response.getRequest() != HttpStatus.ResetContent && response.getRequest() != HttpStatus.PartialContent && response.getRequest() != HttpStatus.MultiStatus && response.getRequest() != HttpStatus.AlreadyReported && response.getRequest() != HttpStatus.IMUsed && response.getRequest() != HttpStatus.NotModified) {
                if (response.getRequest() == HttpStatus.NotFound) {
                    throw new NotExistException();
                } else if (response.getRequest() == HttpStatus.BadRequest) {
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
