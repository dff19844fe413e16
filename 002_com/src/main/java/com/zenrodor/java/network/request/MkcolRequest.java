/*
 * Body-less HTTP request whose verb is MKCOL, the WebDAV method for creating a collection; the
 * target URI is given as a URI or a string.
 */
package com.zenrodor.java.network.request;

import cz.msebera.android.httpclient.annotation.NotThreadSafe;
import cz.msebera.android.httpclient.client.methods.HttpRequestBase;

import java.net.URI;

/**
 * Method to create a ressource.
 */
@NotThreadSafe
public class MkcolRequest extends HttpRequestBase {

    public final static String METHOD_NAME = "MKCOL";

    public MkcolRequest() {
        super();
    }

    public MkcolRequest(final URI uri) {
        super();
        setURI(uri);
    }

    /**
    *
    * @throws IllegalArgumentException if the uri is invalid.
    */
    public MkcolRequest(final String uri) {
        super();
        setURI(URI.create(uri));
    }

    @Override
    public String getMethod() {
        // The HTTP client sends this name as the request-line verb instead of a standard method.
        return METHOD_NAME;
    }

}
