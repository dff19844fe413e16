package com.zenrodor.java.network;

import cz.msebera.android.httpclient.HttpEntityEnclosingRequest;
import cz.msebera.android.httpclient.HttpRequest;
import cz.msebera.android.httpclient.client.HttpRequestRetryHandler;
import cz.msebera.android.httpclient.client.protocol.HttpClientContext;
import cz.msebera.android.httpclient.conn.ConnectTimeoutException;
import cz.msebera.android.httpclient.protocol.HttpContext;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

class ExecutorRetryHandler implements HttpRequestRetryHandler {

    final BoxHttpExecutor executor;

    ExecutorRetryHandler(BoxHttpExecutor executor) {
        this.executor = executor;
    }

    @Override
    public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
        //Do not retry after five executions
        if (executionCount >= 5) {
            return false;
        }

        //Do not retry on connect timeout
        if (exception instanceof ConnectTimeoutException) {
            return false;
        }

        //Do not retry if interrupted or timed out
        if (exception instanceof InterruptedIOException) {
            return false;
        }

        //Do not retry if unknown host
        if (exception instanceof UnknownHostException) {
            return false;
        }

        //Do not retry if SSL handshake exception
        if (exception instanceof SSLException) {
            return false;
        }

        HttpClientContext clientContext = HttpClientContext.adapt(context);
        HttpRequest request = clientContext.getRequest();

        //Retry only if the request carries no entity
        boolean idempotent = !(request instanceof HttpEntityEnclosingRequest);
        if (idempotent) {
            return true;
        } else {
            return false;
        }
    }

}
