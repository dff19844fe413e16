package com.zenrodor.java.network.request;

import cz.msebera.android.httpclient.annotation.NotThreadSafe;
import cz.msebera.android.httpclient.client.methods.HttpEntityEnclosingRequestBase;

import java.net.URI;

/**
 * Method with Entity body, to move a resource.
 */
@NotThreadSafe
public class MoveRequest extends HttpEntityEnclosingRequestBase {

    public final static String METHOD_NAME = "MOVE";

    public MoveRequest() {
        super();
    }

    public MoveRequest(final URI uri) {
        super();
        setURI(uri);
    }

    /**
    *
    * @throws IllegalArgumentException if the uri is invalid.
    */
    public MoveRequest(final String uri) {
        super();
        setURI(URI.create(uri));
    }

    @Override
    public String getMethod() {
        return METHOD_NAME;
    }

}
