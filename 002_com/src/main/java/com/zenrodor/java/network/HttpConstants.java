/*
 * Shared string constants for header names, media types, the charset name and URL schemes used
 * across the network package.
 */
package com.zenrodor.java.network;

public class HttpConstants {
	// http content specific
	public static final String BOUNDARY = "bc_boundary";

	// http headers specific
	public static final String CONTENT_TYPE     = "Content-Type";
	public static final String CONTENT_ENCODING = "Content-Encoding";
	public static final String CONTENT_DISPOSITION = "Content-Disposition";
	public static final String ACCEPT_LANGUAGE     = "Accept-Language";

	// http content type specific
	public static final String APPLICATION_OCTET_STREAM = "application/octet-stream";
	public static final String APPLICATION_XML          = "application/xml";
	public static final String APPLICATION_JSON         = "application/json";
	public static final String APPLICATION_FORM_URLENCODED = "application/x-www-form-urlencoded";

	/**
	 * All three multipart types embed BOUNDARY, so the body parts must be separated with that same
	 * token, and changing BOUNDARY changes every multipart header at once. For example,
	 * MULTIPART_FORM_DATA evaluates to multipart/form-data; boundary="bc_boundary".
	 */
	public static final String MULTIPART_FORM_DATA = "multipart/form-data; boundary=\"" + BOUNDARY + "\"";
	public static final String MULTIPART_RELATED   = "multipart/related; boundary=\"" + BOUNDARY + "\"";
	public static final String MULTIPART_MIXED     = "multipart/mixed; boundary=\"" + BOUNDARY + "\"";

	public static final String TEXT_PLAIN = "text/plain";
	public static final String UTF_8      = "UTF-8";
	public static final String TEXT_TYPE  = "text";
	public static final String DATA_TYPE  = "data";

	// protocol specific
	public static final String HTTP  = "http";
	/**
	 * The prefixes are seven and eight characters long. ProxyAwareRoutePlanner strips them with
	 * those fixed lengths, so their text must stay in step with it.
	 */
	public static final String HTTP_PREFIX  = "http://";
	public static final String HTTPS = "https";
	public static final String HTTPS_PREFIX = "https://";
}
