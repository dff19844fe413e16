/*
 * Receives a cloud service name together with a login and password.
 */
package com.zenrodor.java.auth.callback;

public interface CredentialsCallback
{
    public void onCredentialsReceived(String cloudServiceName, String login, String password);
}
