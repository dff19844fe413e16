/*
 * Key import and cipher creation for data under a fixed application key and IV (002 settings).
 */
package com.zenrodor.java.crypto;

import com.zenrodor.java.crypto.algorithms.PaddingMode;
import com.zenrodor.java.crypto.keys.SymmetricKey;
import com.zenrodor.java.crypto.params.CipherMode;
import com.zenrodor.java.error2.CryptoException;

public class CipherBuilder {

    private final CryptoProvider provider = new DefaultCryptoProvider();

    public SymmetricKey createKey(byte[] keyBytes) throws CryptoException {
        return provider.createSymmetricKey(keyBytes);
    }

    /** @return an AES-CBC-PKCS7 cipher with an HMAC-SHA256 tag, under key with the given IV */
    public Cipher createCipher(SymmetricKey key, byte[] iv) throws CryptoException {
        return provider.createCipher(key, iv, CipherMode.CBC, PaddingMode.PKCS7);
    }
}
