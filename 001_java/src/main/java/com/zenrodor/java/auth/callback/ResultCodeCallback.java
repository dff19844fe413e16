/*
 * Receives a single integer result code from an operation.
 */
package com.zenrodor.java.auth.callback;

public interface ResultCodeCallback
{
    public void onResultCode(int resultCode);
}
