/*
 * Receives the outcome of an authentication attempt: success, a login or input prompt, or a
 * failure.
 */
package com.zenrodor.java.callbacks;

public interface AuthenticationListener {

    void onAuthenticationSuccess();

    void onLoginRequired();

    void onInputRequired();

    void onAuthenticationError(Exception exception);

}
