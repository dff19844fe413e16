/*
 * Checks whether a redirect URL is allowed, and applies an accepted one.
 */
package com.zenrodor.java.callbacks;

public interface RedirectUriListener {

    boolean isAllowed(String url);

    void apply(String url);

}
