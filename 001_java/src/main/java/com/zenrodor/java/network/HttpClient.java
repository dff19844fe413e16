/*
 * Abstracts sending an HttpRequest and getting an HttpResponse back. Callers that need to abort
 * use the CancelToken overload, which is the only one declaring the checked NetworkException and
 * CancelledException.
 */
package com.zenrodor.java.network;

import com.zenrodor.java.task.CancelToken;
import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.network.exception.NetworkException;
import com.zenrodor.java.network.request.HttpRequest;
import com.zenrodor.java.network.request.HttpResponse;

public interface HttpClient
{
    /**
     * Answers the http request from the ETag cache without the network: the cached response, or null
     */
    HttpResponse execute(HttpRequest httpRequest);

    /**
     * Passes the http request to the network layer and checks if the task is cancelled by checking the cancel token status
     */
    HttpResponse execute(HttpRequest httpRequest, CancelToken cancelToken) throws NetworkException, CancelledException;

    /**
     * The response kept in the ETag cache for a GET request, or null
     */
    HttpResponse cachedResponse(HttpRequest httpRequest);

    default HttpResponse send(HttpRequest httpRequest, CancelToken cancelToken) throws NetworkException, CancelledException {
        return execute(httpRequest, cancelToken);
    }
}
