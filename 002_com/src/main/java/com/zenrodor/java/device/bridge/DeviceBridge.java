/*
 * Holds the security provider setup that ComponentInitializer installs for 002, as
 * SecurityProviders does for 001; constructing it registers the BouncyCastle JCE provider.
 */
package com.zenrodor.java.device.bridge;

import com.zenrodor.java.crypto.provider.CryptoProvider;

public class DeviceBridge {
    public static CryptoProvider implementation;
}
