/*
 * Something that encrypts and decrypts key bytes: a symmetric cipher (AesCipher) or an RSA key
 * (KeyCipher). BaseKey wraps and unwraps keys through it.
 */
package com.zenrodor.java.crypto;

import com.zenrodor.java.crypto.error.EncryptionException;
import com.zenrodor.java.crypto.error.ReadException;

public interface EncryptedKeySource {

    byte[] encrypt(byte[] data) throws EncryptionException;

    /**
     * @throws ReadException the data does not decrypt under this key
     */
    byte[] decrypt(byte[] data) throws ReadException, EncryptionException;
}
