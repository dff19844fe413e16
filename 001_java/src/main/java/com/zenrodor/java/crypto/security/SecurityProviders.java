/*
 * The security provider the program registered at start (set by ServiceBinder).
 */
package com.zenrodor.java.crypto.security;

import com.zenrodor.java.crypto.provider.CryptoProvider;

public final class SecurityProviders {

    public static CryptoProvider bouncyCastleProvider;

    private SecurityProviders() {
    }
}
