/*
 * Reports how an authentication attempt ended: success, failure, cancellation, or an error
 * carrying its exception.
 */
package com.zenrodor.java.auth.callback;

public interface AuthCallback
{
    public void onAuthenticationSuccess();

    public void onAuthenticationFailure();

    public void onAuthenticationCancel();

    public void onError(Exception e);
}
