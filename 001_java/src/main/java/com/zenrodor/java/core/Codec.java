/*
 * Defines a reversible string transform with encode and decode, either of which may throw. It is
 * also 002's database crypto (support.Crypto), so one codec serves both parts.
 */
package com.zenrodor.java.core;

import com.zenrodor.java.common.encoding.Base64;
import com.zenrodor.java.support.Crypto;

public interface Codec extends Crypto {

    String encode(String data) throws Exception;

    String decode(String data) throws Exception;

    /**
     * Names under which the database codec is called.
     */
    default String encrypt(String data) throws Exception {
        return encode(data);
    }

    @Override
    default String decrypt(String data) throws Exception {
        return decode(data);
    }

    /**
     * Base64 as the files call it through Codec, with Base64's flag bits.
     */
    static byte[] decode(String data, int flags) {
        return Base64.decode(data, flags);
    }

    static byte[] decode(byte[] data, int flags) {
        return Base64.decode(data, flags);
    }

    static String encode(byte[] data, int flags) {
        return Base64.encodeToString(data, flags);
    }

    static String encodeToString(byte[] data, int flags) {
        return Base64.encodeToString(data, flags);
    }
}
