/*
 * 001 names of the ByteUtils helpers; each one is the ByteUtils method of the same job.
 */
package com.zenrodor.java.crypto.util;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

public final class ByteUtil extends ByteUtils {

    private ByteUtil() {
    }

    public static byte[] copyRange(byte[] src, int offset, int length) {
        return subArray(src, offset, length);
    }

    public static void copyInto(byte[] src, int srcOffset, int length, byte[] dst, int dstOffset) {
        copy(src, srcOffset, length, dst, dstOffset);
    }

    public static long readCounter(byte[] bytes) {
        return toLong(bytes);
    }

    public static boolean constantTimeEquals(byte[] a, byte[] b) {
        return areEqual(a, b);
    }

    public static byte[] computeMac(byte[] data, byte[] key) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException {
        return hmac(data, key);
    }

    public static byte computeIdTag(byte[] data) {
        return checksumByte(data);
    }

    public static byte[] createBlockIv(byte[] iv, long counter, byte[] encKey) throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeyException {
        return computeBlockIv(iv, counter, encKey);
    }

    public static byte[] buildCounter(byte[] iv, long counter, byte[] encKey) throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeyException {
        return deriveIv(iv, counter, encKey);
    }
}
