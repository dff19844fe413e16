/*
 * How a multipart body is written: browser compatible (default), strict RFC 2046, or RFC 6532
 * (UTF-8 header values).
 */
package com.zenrodor.java.network.content;

public enum MultipartMode {
    BROWSER_COMPATIBLE, STRICT, RFC6532
}
