/*
 * Symmetric key material of 64 bytes: an AES-256 key and an HMAC-SHA256 key (see FileKeyBytes
 * for which half is which).
 */
package com.zenrodor.java.crypto.keys;

public interface SymmetricKey {

    /** @return all key bytes */
    byte[] getBytes();

    /** @return the AES key */
    byte[] getEncryptionBytes();

    /** @return the HMAC key */
    byte[] getMacBytes();
}
