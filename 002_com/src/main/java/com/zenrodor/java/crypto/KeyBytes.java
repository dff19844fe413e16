/*
 * 002 name of KeyCipher: wraps with a PEM public key, or unwraps with an unlocked private key.
 */
package com.zenrodor.java.crypto;

import com.zenrodor.java.crypto.keys.EncryptedPrivateKey;
import com.zenrodor.java.crypto.keys.PemPublicKey;

public class KeyBytes extends KeyCipher {

    public KeyBytes(PemPublicKey publicKey) {
        super(publicKey);
    }

    public KeyBytes(EncryptedPrivateKey privateKey) {
        super(privateKey);
    }
}
