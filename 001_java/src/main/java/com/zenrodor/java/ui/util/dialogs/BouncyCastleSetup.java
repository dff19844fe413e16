/*
 * Installs the BouncyCastle JCE provider as soon as an instance is constructed, and supplies its
 * provider name and PEM key writers through the CryptoProvider interface.
 */
package com.zenrodor.java.ui.util.dialogs;

import com.zenrodor.java.crypto.provider.CryptoProvider;
import com.zenrodor.java.crypto.provider.KeyWriter;

import java.io.Writer;
import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * implementation of the BouncyCastle initialization
 */
public class BouncyCastleSetup implements CryptoProvider {

    /**
     * constructor, registers the provider
     */
    public BouncyCastleSetup() {

        registerProvider();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerProvider() {

        // Position 1 gives BouncyCastle the highest preference. If a provider of that name is
        // already installed, the JDK leaves the list unchanged and returns -1, so repeated
        // construction does not stack duplicates.
        Security.insertProviderAt(new BouncyCastleProvider(), 1);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getProviderName() {

        return BouncyCastleProvider.PROVIDER_NAME;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public KeyWriter createWriter(Writer writer) {

        return new PemKeyWriter(writer);
    }
}
