package com.zenrodor.java.network.request;

import cz.msebera.android.httpclient.annotation.NotThreadSafe;
import cz.msebera.android.httpclient.client.methods.HttpEntityEnclosingRequestBase;

import java.net.URI;

/**
 * Method with Entity body, to get informations from resources.
 */
@NotThreadSafe
public class PropfindRequest extends HttpEntityEnclosingRequestBase {

    public final static String METHOD_NAME = "PROPFIND";

    public PropfindRequest() {
        super();
    }

    public PropfindRequest(final URI uri) {
        super();
        setURI(uri);
    }

     /**
     *
     * @throws IllegalArgumentException if the uri is invalid.
     */
    public PropfindRequest(final String uri) {
        super();
        setURI(URI.create(uri));
    }

    @Override
    public String getMethod() {
        return METHOD_NAME;
    }

}
