/*
 * Name of the JCE provider that every cipher, MAC and digest of the crypto package is looked up
 * at: the one registered at start (SecurityProviders, Bouncy Castle); Bouncy Castle is registered
 * here on first use when nothing registered it before (tests, tools).
 */
package com.zenrodor.java.crypto.util;

import com.zenrodor.java.crypto.security.SecurityProviders;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

import java.security.Security;

public final class SecurityProvider {

    private SecurityProvider() {
    }

    /**
     * @return the provider name to pass to Cipher/Mac/MessageDigest.getInstance
     */
    public static synchronized String getProvider() {
        if (SecurityProviders.bouncyCastleProvider != null) {
            return SecurityProviders.bouncyCastleProvider.getProviderName();
        }
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
        return BouncyCastleProvider.PROVIDER_NAME;
    }
}
