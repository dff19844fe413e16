/*
 * The request methods a Request can carry, including WebDAV verbs.
 */
package com.zenrodor.java.network;

public enum HttpMethod {
    GET,
    POST,
    PUT,
    DELETE,
    HEAD,
    PATCH,
    COPY,
    MOVE,
    PROPFIND,
    MKCOL
}
