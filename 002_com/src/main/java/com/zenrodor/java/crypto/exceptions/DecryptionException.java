/*
 * Decryption failed: the data was not encrypted for this key. 002 callers catch it before
 * CryptoException, which it is (through EncryptionException).
 */
package com.zenrodor.java.crypto.exceptions;

import com.zenrodor.java.crypto.error.EncryptionException;

public class DecryptionException extends EncryptionException {

    public DecryptionException() {
    }
}
