package com.zenrodor.java.callbacks;

public interface ServerUserPasswordCallback {

    void onTokens(String token, String refreshToken, String expiresAt);

}
