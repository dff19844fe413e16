/*
 * Plain symmetric key of 2 * keyLength() bytes, used for file keys, account keys and
 * password-derived keys.
 */
package com.zenrodor.java.crypto.key;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.security.SecureRandom;
import java.util.Arrays;

public class FileKeyBytes implements ByteKey {

    /**
     * Split of the key bytes (I-2), chosen once for both parts: the AES key first, the 32-byte
     * HMAC-SHA256 key last; for the 64-byte keys, bytes 0..31 are the AES-256 key and bytes
     * 32..63 the HMAC key.
     */
    public static final int AES_KEY_OFFSET = 0;

    private static final SecureRandom RANDOM = new SecureRandom();

    private final byte[] bytes;

    public FileKeyBytes(byte[] bytes) {
        this.bytes = bytes;
    }

    /** @return byte length of each half (AES-256 key, HMAC key) */
    public static int keyLength() {
        return 32;
    }

    /** @return a new random 256-bit key (64 bytes with the MAC half) */
    public static Account random() {
        return generate(keyLength() * 8);
    }

    /** @return a new random key whose AES half has keySizeBits bits, followed by the MAC half */
    public static Account generate(int keySizeBits) {
        return new FileKeyBytes(randomBytes(keySizeBits));
    }

    protected static byte[] randomBytes(int keySizeBits) {
        byte[] key = new byte[keySizeBits / 8 + keyLength()];
        RANDOM.nextBytes(key);
        return key;
    }

    @JsonIgnore
    @Override
    public byte[] getBytes() {
        return bytes;
    }

    @JsonIgnore
    @Override
    public byte[] getEncryptionBytes() {
        return Arrays.copyOfRange(bytes, AES_KEY_OFFSET, bytes.length - keyLength());
    }

    @JsonIgnore
    @Override
    public byte[] getMacBytes() {
        return Arrays.copyOfRange(bytes, bytes.length - keyLength(), bytes.length);
    }
}
