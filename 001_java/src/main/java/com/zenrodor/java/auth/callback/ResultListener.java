/*
 * Receives a named pair together with its secret value.
 */
package com.zenrodor.java.auth.callback;

public interface ResultListener
{
    public void onPairReceived(String pairName, String pairSecret);
}
