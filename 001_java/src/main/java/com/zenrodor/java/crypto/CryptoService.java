/*
 * Key import and cipher creation for data under a fixed application key and IV (001 settings):
 * createKeyFromBytes and createCipherWithIv of DefaultEncryptionService.
 */
package com.zenrodor.java.crypto;

import com.zenrodor.java.c.e.errors.ConnectionException;
import com.zenrodor.java.crypto.key.ByteKey;
import com.zenrodor.java.crypto.key.FileKeyBytes;

public class CryptoService {

    private final EncryptionService encryptionService = new DefaultEncryptionService();

    public ByteKey importKey(byte[] keyBytes) throws ConnectionException {
        return new FileKeyBytes(keyBytes);
    }

    /** @return an AES-CBC-PKCS7 cipher with an HMAC-SHA256 tag, under key with the given IV */
    public Cipher createCipher(ByteKey key, byte[] iv) throws ConnectionException {
        return encryptionService.createCipherWithIv(key, iv);
    }
}
