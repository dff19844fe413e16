/*
 * Receives the username and password the user entered for an account (Smartdrive, Storegate);
 * the credentials prompt answers it as an auth.callback.ResultListener.
 */
package com.zenrodor.java.storage.listener;

public interface ResultListener extends com.zenrodor.java.auth.callback.ResultListener {

    void onResult(String username, String password);

    @Override
    default void onPairReceived(String username, String password) {
        onResult(username, password);
    }
}
