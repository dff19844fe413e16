/*
 * Delivers a server URL and username-password pair that the user entered.
 */
package com.zenrodor.java.callbacks;

public interface ServerUserPasswordCallback {

    void onCredentials(String serverUrl, String username, String password);

}
