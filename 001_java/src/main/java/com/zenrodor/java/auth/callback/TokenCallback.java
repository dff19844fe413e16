/*
 * Receives a token as a string once one has been obtained.
 */
package com.zenrodor.java.auth.callback;

public interface TokenCallback
{
    public void onTokenReceived(String token);
}
