package com.zenrodor.java.network;

import com.zenrodor.java.error.CancellationToken;
import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.network.exception.NetworkException;

/**
 * represents an request executor to do a HTTP request
 */
public interface RequestExecutor {
    HttpExchange execute(Request request);

    HttpExchange executeWithBody(Request request, CancellationToken cancellationToken) throws NetworkException, CancelledException;
}
