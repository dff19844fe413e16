/*
 * Symmetric cipher with an IV, as 002 names it (001: SymmetricCipher, which extends it). encrypt
 * without a MacAlgorithm appends an HMAC-SHA256 tag; decrypt checks and strips it. A MAC that does
 * not match fails with EncryptionException.
 */
package com.zenrodor.java.crypto;

import com.zenrodor.java.crypto.cipher.CryptDirection;
import com.zenrodor.java.crypto.cipher.CryptoMode;
import com.zenrodor.java.crypto.error.EncryptionException;
import com.zenrodor.java.crypto.options.MacAlgorithm;
import com.zenrodor.java.crypto.options.StreamDirection;

public interface Cipher extends EncryptedKeySource {

    byte[] getIv();

    void setIv(byte[] iv);

    default void setInitializationVector(byte[] iv) {
        setIv(iv);
    }

    @Override
    byte[] decrypt(byte[] data) throws EncryptionException;

    byte[] encryptWithMac(byte[] data, MacAlgorithm macAlgorithm) throws EncryptionException;

    byte[] decryptWithMac(byte[] data, MacAlgorithm macAlgorithm) throws EncryptionException;

    byte[] computeMac(byte[] data) throws EncryptionException;

    default byte[] encrypt(byte[] data, MacAlgorithm macAlgorithm) throws EncryptionException {
        return encryptWithMac(data, macAlgorithm);
    }

    default byte[] decrypt(byte[] data, MacAlgorithm macAlgorithm) throws EncryptionException {
        return decryptWithMac(data, macAlgorithm);
    }

    int processStream(Object baseStream, long offset, byte[] byteArray, int lengthOffset, int totalLength, StreamDirection direction) throws EncryptionException;

    /** 002 name of processStream. */
    default int crypt(Object stream, long position, byte[] buffer, int offset, int length, CryptoMode mode) throws EncryptionException {
        return processStream(stream, position, buffer, offset, length, mode.toStreamDirection());
    }

    /** 001 FileEncryptionServiceImpl's name of processStream. */
    default int process(Object stream, long position, byte[] buffer, int offset, int length, CryptDirection direction) throws EncryptionException {
        return processStream(stream, position, buffer, offset, length, direction.toStreamDirection());
    }
}
