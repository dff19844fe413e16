/*
 * A response body read as one string; ResponseBody implements it.
 */
package com.zenrodor.java.network.body;

public interface StringResponseBody {
    String getContent();
}
