/*
 * A symmetric key kept wrapped: value is the wrapped form that is stored and sent, the key bytes
 * are there only after decrypt or unwrap (or when the key was just created).
 */
package com.zenrodor.java.crypto.key;

import com.zenrodor.java.c.e.errors.ConnectionException;
import com.zenrodor.java.crypto.KeyWrapper;
import com.zenrodor.java.crypto.SymmetricCipher;
import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.task.CancelToken;

public interface Key extends Account {

    String getValue();

    void setValue(String value);

    void setBytes(byte[] bytes);

    /**
     * Decrypts value with a symmetric cipher.
     *
     * @throws com.zenrodor.java.crypto.error.ReadException the cipher's key is not the one value was made with
     */
    void decrypt(SymmetricCipher cipher, CancelToken cancelToken) throws ConnectionException, CancelledException;

    /**
     * Decrypts value with an RSA private key.
     *
     * @throws com.zenrodor.java.crypto.error.ReadException the private key does not fit
     */
    void unwrap(KeyWrapper keyWrapper, CancelToken cancelToken) throws ConnectionException, CancelledException;

    /** @return the key bytes wrapped under cipher (value itself is left as it is) */
    String encrypt(SymmetricCipher cipher) throws ConnectionException;
}
