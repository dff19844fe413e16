/*
 * Shared string and port constants for building HTTP requests: header names, content-type values
 * and URL schemes.
 */
package com.zenrodor.java.network.http;

public class HttpConstants {
    /**
     * Fixed multipart boundary; both multipart content types below embed it in quotes, so body
     * parts must be separated with this same token.
     */
    public static final String BOUNDARY = "bc_boundary";

    public static final String AUTHORIZATION = "Authorization";

    public static final String CONTENT_TYPE = "Content-Type";

    public static final String ACCEPT_LANGUAGE = "Accept-Language";
    
    public static final String CONTENT_TYPE_OCTET_STREAM = "application/octet-stream";
    public static final String CONTENT_TYPE_TEXT_PLAIN = "text/plain; charset=UTF-8";
    public static final String CONTENT_TYPE_XML = "application/xml; charset=UTF-8";
    public static final String CONTENT_TYPE_JSON = "application/json; charset=UTF-8";
    public static final String CONTENT_TYPE_FORM_URLENCODED = "application/x-www-form-urlencoded";

    public static final String CONTENT_TYPE_MULTIPART_RELATED = "multipart/related; boundary=\"" + BOUNDARY + "\"";
    public static final String CONTENT_TYPE_MULTIPART_MIXED = "multipart/mixed; boundary=\"" + BOUNDARY + "\"";

    public static final String HTTP_SCHEME = "http";
    public static final String HTTPS_SCHEME = "https";

    /**
     * Default ports for the two schemes above.
     */
    public static final int HTTP_PORT = 80;
    public static final int HTTPS_PORT = 443;
}
