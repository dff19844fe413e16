/*
 * Callback that receives a token string together with a cancelled flag.
 */
package com.zenrodor.java.core;

public interface TokenCallback {

    void onResult(String token, boolean cancelled);
}
