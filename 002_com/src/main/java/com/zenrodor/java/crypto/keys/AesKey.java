/*
 * 002 name of FileKeyBytes: a plain AES key with its MAC half.
 */
package com.zenrodor.java.crypto.keys;

import com.zenrodor.java.crypto.exceptions.KeyException;
import com.zenrodor.java.crypto.key.FileKeyBytes;

public class AesKey extends FileKeyBytes {

    public AesKey(byte[] bytes) {
        super(bytes);
    }

    /**
     * @param keySizeBits AES key size: 128, 192 or 256
     * @return a new random key
     */
    public static AesKey createWithSize(int keySizeBits) throws KeyException {
        if (keySizeBits != 128 && keySizeBits != 192 && keySizeBits != 256) {
            throw new KeyException("unsupported AES key size " + keySizeBits);
        }
        return new AesKey(randomBytes(keySizeBits));
    }
}
