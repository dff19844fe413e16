/*
 * A JCE security provider the program registers at start (BouncyCastleSetup), with a writer for
 * the PEM text of keys.
 */
package com.zenrodor.java.crypto.provider;

import java.io.Writer;

public interface CryptoProvider {

    /** Installs the provider in the JCE. */
    void registerProvider();

    /** @return the name to look algorithms up at */
    String getProviderName();

    KeyWriter createWriter(Writer writer);
}
