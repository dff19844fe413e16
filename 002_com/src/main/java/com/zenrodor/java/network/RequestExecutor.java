package com.zenrodor.java.network;

import com.zenrodor.java.error.CancellationToken;
import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.network.exception.NetworkException;

/**
 * represents an request executor to do a HTTP request
 */
public interface RequestExecutor {
    /**
     * answers the request from the ETag cache without the network: the cached response, or null
     */
    HttpExchange execute(Request request);

    HttpExchange executeWithBody(Request request, CancellationToken cancellationToken) throws NetworkException, CancelledException;

    /**
     * the response kept in the ETag cache for a GET request, or null
     */
    HttpExchange getCachedResponse(Request request);

    default HttpExchange execute(Request request, CancellationToken cancellationToken) throws NetworkException, CancelledException {
        return executeWithBody(request, cancellationToken);
    }

    default HttpExchange send(Request request, CancellationToken cancellationToken) throws NetworkException, CancelledException {
        return executeWithBody(request, cancellationToken);
    }

    default HttpExchange fetchWithRetry(Request request, CancellationToken cancellationToken) throws NetworkException, CancelledException {
        return executeWithBody(request, cancellationToken);
    }
}
