package com.zenrodor.java.core;

public interface LoginCallback {

    void onLogin(String locator, String locatorKey, boolean asUserKey, String localKeyFilePath, boolean newKey);
}
