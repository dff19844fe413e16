/*
 * Key import and cipher creation for values of the settings database under a fixed key and IV.
 * Its ciphers report every failure as CryptoException2, the failure of the database crypto.
 */
package com.zenrodor.java.crypto;

import com.zenrodor.java.crypto.algorithms.PaddingMode;
import com.zenrodor.java.crypto.errors.CryptoException2;
import com.zenrodor.java.crypto.keys.SymmetricKey;
import com.zenrodor.java.crypto.params.CipherMode;
import com.zenrodor.java.error2.CryptoException;

public class Cryptor {

    private final CryptoProvider provider = new DefaultCryptoProvider();

    public SymmetricKey unwrapKey(byte[] keyBytes) throws CryptoException2 {
        try {
            return provider.createSymmetricKey(keyBytes);
        } catch (CryptoException e) {
            throw new CryptoException2(e.getMessage());
        }
    }

    /** @return an AES-CBC-PKCS7 cipher with an HMAC-SHA256 tag, under key with the given IV */
    public ValueCipher createCipher(SymmetricKey key, byte[] iv) throws CryptoException2 {
        try {
            return new ValueCipher(provider.createCipher(key, iv, CipherMode.CBC, PaddingMode.PKCS7));
        } catch (CryptoException e) {
            throw new CryptoException2(e.getMessage());
        }
    }

    /** A Cipher whose failures are CryptoException2. */
    public static class ValueCipher {

        private final Cipher cipher;

        ValueCipher(Cipher cipher) {
            this.cipher = cipher;
        }

        public byte[] encrypt(byte[] data) throws CryptoException2 {
            try {
                return cipher.encrypt(data);
            } catch (CryptoException e) {
                throw new CryptoException2(e.getMessage());
            }
        }

        public byte[] decrypt(byte[] data) throws CryptoException2 {
            try {
                return cipher.decrypt(data);
            } catch (CryptoException e) {
                throw new CryptoException2(e.getMessage());
            }
        }
    }
}
