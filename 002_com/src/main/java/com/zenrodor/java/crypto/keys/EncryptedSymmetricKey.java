/*
 * 002 name of a wrapped symmetric key: value is the wrapped form, the key bytes are there after
 * unlock (or when the key was just created).
 */
package com.zenrodor.java.crypto.keys;

import com.zenrodor.java.crypto.Cipher;
import com.zenrodor.java.crypto.KeyBytes;
import com.zenrodor.java.crypto.key.Account;
import com.zenrodor.java.error.CancellationToken;
import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.error2.CryptoException;

public interface EncryptedSymmetricKey extends Account {

    String getValue();

    void setValue(String value);

    void setBytes(byte[] bytes);

    boolean hasKeyBytes();

    /** Decrypts value with a symmetric cipher. */
    void unlock(Cipher cipher, CancellationToken cancellationToken) throws CryptoException, CancelledException;

    /** Decrypts value with an RSA private key. */
    void unlock(KeyBytes keyBytes, CancellationToken cancellationToken) throws CryptoException, CancelledException;
}
