/*
 * The key bundle of a user, group or organization: RSA public key, RSA private key under the
 * outer cipher, the account key wrapped with the public key, the wrapping key under the outer
 * cipher and the key map under the wrapping key.
 */
package com.zenrodor.java.crypto.key;

import com.zenrodor.java.crypto.keys.EncryptedPrivateKey;
import com.zenrodor.java.crypto.keys.EncryptedSymmetricKey;
import com.zenrodor.java.crypto.keys.PemPublicKey;

public interface KeyHolder {

    PemPublicKey getPublicKey();

    EncryptedPrivateKey getEncryptedPrivateKey();

    /** @return the account key, RSA-wrapped with the public key */
    EncryptedSymmetricKey getSymmetricKey();

    /** @return the wrapping key, under the outer cipher */
    EncryptedSymmetricKey getSecondarySymmetricKey();

    KeyMap getKeyMap();
}
