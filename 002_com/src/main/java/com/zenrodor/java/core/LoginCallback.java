/*
 * Callback that delivers login credentials, the remember choice, a key file path and an aborted
 * flag.
 */
package com.zenrodor.java.core;

public interface LoginCallback {

    void onLogin(String email, String password, boolean remember, String localKeyFilePath, boolean aborted);
}
