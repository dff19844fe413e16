/*
 * Delivers a username and password pair that the user entered.
 */
package com.zenrodor.java.callbacks;

public interface UserPasswordCallback {

    void onCredentials(String username, String password);

}
