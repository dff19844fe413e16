/*
 * 002 name of BaseKey, with the constructors 002's key holders use.
 */
package com.zenrodor.java.crypto.keys;

import com.zenrodor.java.crypto.KeyBytes;
import com.zenrodor.java.crypto.error.EncryptionException;
import com.zenrodor.java.crypto.exceptions.KeyException;
import com.zenrodor.java.crypto.key.BaseKey;
import com.zenrodor.java.error2.CryptoException;

public class EncryptedAesKey extends BaseKey {

    public EncryptedAesKey() {
    }

    public EncryptedAesKey(String value) {
        super(value);
    }

    /**
     * @param key     key bytes to wrap
     * @param wrapKey PEM public key to wrap them with
     */
    public EncryptedAesKey(byte[] key, String wrapKey) throws KeyException {
        try {
            lock(new KeyBytes(new PemPublicKey(wrapKey)), key);
        } catch (EncryptionException e) {
            throw new KeyException(e.getMessage());
        }
    }

    /** Wraps key with an RSA public key. */
    public EncryptedAesKey(KeyBytes rsaKey, SymmetricKey key) throws KeyException, CryptoException {
        if (key == null || key.getBytes() == null) {
            throw new KeyException("no key bytes");
        }
        lock(rsaKey, key.getBytes());
    }

    /** Makes this a new random 256-bit key wrapped with an RSA public key. */
    public void generateAndLock(KeyBytes rsaKey) throws CryptoException, KeyException {
        lock(rsaKey, AesKey.createWithSize(256).getBytes());
    }
}
