/*
 * HTTP verbs a request can use, including the WebDAV methods COPY, MOVE, PROPFIND and MKCOL.
 */
package com.zenrodor.java.network.request;

public enum HttpMethod {
    GET, POST, PUT, DELETE, HEAD, PATCH, COPY, MOVE, PROPFIND, MKCOL
}
