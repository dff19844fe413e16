/*
 * MAC handling shared by the symmetric ciphers: appendMac adds the tag after the ciphertext,
 * verifyMac checks it in constant time and strips it. Subclasses supply computeMac.
 */
package com.zenrodor.java.crypto;

import com.zenrodor.java.crypto.error.EncryptionException;
import com.zenrodor.java.crypto.options.MacAlgorithm;

import java.security.MessageDigest;
import java.util.Arrays;

public abstract class CipherBase {

    /** Length of an HMAC-SHA256 tag. */
    public static final int MAC256_LENGTH = 32;

    public abstract byte[] computeMac(byte[] data) throws EncryptionException;

    /** @return cipherText followed by its MAC */
    public byte[] appendMac(byte[] cipherText, MacAlgorithm macAlgorithm) throws EncryptionException {
        if (macAlgorithm == MacAlgorithm.NONE) {
            return cipherText;
        }
        byte[] mac = computeMac(cipherText);
        byte[] result = Arrays.copyOf(cipherText, cipherText.length + mac.length);
        System.arraycopy(mac, 0, result, cipherText.length, mac.length);
        return result;
    }

    /**
     * @return the ciphertext without its MAC
     * @throws EncryptionException the data is shorter than a MAC or the MAC does not match
     */
    public byte[] verifyMac(byte[] cipherTextWithMac, MacAlgorithm macAlgorithm) throws EncryptionException {
        if (macAlgorithm == MacAlgorithm.NONE) {
            return cipherTextWithMac;
        }
        if (cipherTextWithMac.length < MAC256_LENGTH) {
            throw new EncryptionException("data shorter than its MAC");
        }
        int dataLength = cipherTextWithMac.length - MAC256_LENGTH;
        byte[] cipherText = Arrays.copyOf(cipherTextWithMac, dataLength);
        byte[] mac = Arrays.copyOfRange(cipherTextWithMac, dataLength, cipherTextWithMac.length);
        if (!verifyMac(mac, cipherText, macAlgorithm)) {
            throw new EncryptionException("MAC mismatch");
        }
        return cipherText;
    }

    /** @return whether mac is the MAC of data (always true for MacAlgorithm.NONE) */
    public boolean verifyMac(byte[] mac, byte[] data, MacAlgorithm macAlgorithm) throws EncryptionException {
        if (macAlgorithm == MacAlgorithm.NONE) {
            return true;
        }
        return mac != null && MessageDigest.isEqual(mac, computeMac(data));
    }
}
