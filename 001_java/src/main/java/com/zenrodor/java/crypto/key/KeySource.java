/*
 * The key bundle of a user, group or organization as the 001 key server model reads it: RSA
 * public key, RSA private key under the outer cipher (password, group key or organization
 * passphrase), the account key wrapped with the public key, the wrapping key under the outer
 * cipher and the key map under the wrapping key.
 */
package com.zenrodor.java.crypto.key;

import com.zenrodor.java.crypto.keys.EncryptedPrivateKey;
import com.zenrodor.java.crypto.keys.EncryptedSymmetricKey;
import com.zenrodor.java.crypto.keys.PemPublicKey;

public interface KeySource {

    PemPublicKey getPublicKey();

    EncryptedPrivateKey getEncryptedPrivateKey();

    /** @return the account key, RSA-wrapped with the public key */
    EncryptedSymmetricKey getSymmetricKey();

    /** @return the wrapping key, under the outer cipher */
    EncryptedSymmetricKey getSecondarySymmetricKey();

    KeyMap getKeyMap();
}
