/*
 * Exposes cryptographic operations to a caller that passes every argument as a string: byte data
 * as base64, and counts and sizes as decimal text. Each method decodes its inputs, calls
 * CryptoUtils, base64-encodes the bytes it gets back and replies through executeCallback under the
 * same callbackID. Any exception thrown while decoding, parsing or computing is caught and sent to
 * the error overload instead, so no method throws to its caller. Subclasses decide how the two
 * callbacks are delivered.
 */
package com.zenrodor.java.ui.app.bridge;

import com.zenrodor.java.common.encoding.Base64;
import com.zenrodor.java.core.Codec;
import com.zenrodor.java.crypto.CryptoUtils;

public abstract class CryptoBridge {
    public static final String SEC_CRYPTO_JS_MEMBER = "__secCrypto";

    /**
     * Encrypts the given data using the bytes of the given key.
     *
     * @param callbackID correlation id of this call
     * @param data       base64 encoded data to be encrypted
     * @param key        base64 encoded key used for encryption
     * @param iv         base64 encoded initialisation vector used for encryption
     */
    public void encryptAes(String data, String key, String iv, String callbackID) {
        // Data, key and iv are all decoded before the cipher runs, so a malformed value in any of
        // them ends in the error callback and not in a partial result.
        try {
            byte[] encryptedData = CryptoUtils.encryptAes(Codec.decode(data, Base64.DEFAULT), Codec.decode(key, Base64.DEFAULT), Codec.decode(iv, Base64.DEFAULT));
            String base64String = Codec.encodeToString(encryptedData, Base64.NO_WRAP);
            executeCallback(callbackID, base64String);
        } catch (Exception e) {
            executeCallback(callbackID, e);
        }
    }

    /**
     * Decrypts the given data using the bytes of the given key.
     *
     * @param callbackID correlation id of this call
     * @param data       base64 encoded data to be decrypted
     * @param key        base64 encoded key used for decryption
     * @param iv         base64 encoded initialisation vector used for decryption
     */
    public void decryptAes(String data, String key, String iv, String callbackID) {
        try {
            // Mirrors encryptAes; a wrong key or iv shows up as an exception from CryptoUtils that
            // goes to the error callback.
            byte[] decryptedData = CryptoUtils.decryptAes(Codec.decode(data, Base64.DEFAULT), Codec.decode(key, Base64.DEFAULT), Codec.decode(iv, Base64.DEFAULT));
            String base64String = Codec.encodeToString(decryptedData, Base64.NO_WRAP);
            executeCallback(callbackID, base64String);
        } catch (Exception e) {
            executeCallback(callbackID, e);
        }
    }

    /**
     * Generates an array of random bytes.
     *
     * @param size       the size of the array
     * @param callbackID correlation id of this call
     */
    public void generateRandomBytes(String size, String callbackID) {
        try {
            // The size is parsed as a decimal string, so "32" asks for 32 bytes. Non-numeric or
            // null text throws NumberFormatException, which ends in the error callback.
            byte[] bytes = CryptoUtils.generateRandomBytes(Integer.valueOf(size));
            String base64String = Codec.encodeToString(bytes, Base64.NO_WRAP);
            executeCallback(callbackID, base64String);
        } catch (Exception e) {
            executeCallback(callbackID, e);
        }
    }

    /**
     * Creates a hmac for the given data using the given key and the given digest algorithm.
     *
     * @param key        base64 encoded key for initializing the mac function
     * @param data       base64 encoded data to be hashed
     * @param algorithm  name of the digest algorithm to be used. Can be sha-256 or sha-512
     * @param callbackID correlation id of this call
     */
    public void createHmac(String key, String data, String algorithm, String callbackID) {
        try {
            byte[] encryptionKey = Codec.decode(key, Base64.DEFAULT);
            byte[] dataBytes = Codec.decode(data, Base64.DEFAULT);

            String algorithmName;
            // The match is exact and case-sensitive, so "sha-512" maps to "HmacSHA512" but
            // "SHA-512" falls to default. A null algorithm also throws on the switch. Both cases
            // end in the error callback, and the exception message carries the rejected name.
            switch (algorithm) {
                case "sha-256":
                    algorithmName = "HmacSHA256";
                    break;

                case "sha-512":
                    algorithmName = "HmacSHA512";
                    break;

                default:
                    throw new IllegalArgumentException(algorithm);
            }

            byte[] bytes = CryptoUtils.createHmac(encryptionKey, dataBytes, algorithmName);
            String base64String = Codec.encodeToString(bytes, Base64.NO_WRAP);
            executeCallback(callbackID, base64String);
        } catch (Exception e) {
            executeCallback(callbackID, e);
        }
    }

    /**
     * Creates a message digest for the given data and the given digest algorithm.
     *
     * @param data       base64 encoded data to be hashed
     * @param algorithm  name of the digest algorithm to be used. Can be sha-256 or sha-512
     * @param callbackID correlation id of this call
     */
    public void digest(String data, String algorithm, String callbackID) {
        try {
            byte[] dataBytes = Codec.decode(data, Base64.DEFAULT);

            String digestName;
            // Uses the same two accepted inputs as createHmac, but maps them to the digest names
            // "SHA256" and "SHA512", which are handed to CryptoUtils.digest unchanged.
            switch (algorithm) {
                case "sha-256":
                    digestName = "SHA256";
                    break;

                case "sha-512":
                    digestName = "SHA512";
                    break;

                default:
                    throw new IllegalArgumentException(algorithm);
            }

            byte[] bytes = CryptoUtils.digest(dataBytes, digestName);
            String base64String = Codec.encodeToString(bytes, Base64.NO_WRAP);
            executeCallback(callbackID, base64String);
        } catch (Exception e) {
            executeCallback(callbackID, e);
        }
    }

    /**
     * Derives key bytes from the given password using PBKDF2.
     *
     * @param password   base64 encoded password
     * @param salt       base64 encoded salt
     * @param iterations number of iterations
     * @param keyLength  length of the derived key
     * @param callbackID correlation id of this call
     */
    public void derivePbkdf2Bytes(String password, String salt, String iterations, String keyLength, String callbackID) {
        try {
            byte[] passwordBytes = Codec.decode(password, Base64.DEFAULT);
            byte[] saltBytes = Codec.decode(salt, Base64.DEFAULT);

            // Iterations and key length are both parsed from decimal text before the derivation,
            // so "10000" and "32" become the ints 10000 and 32. A bad number fails before any work
            // is done.
            byte[] bytes = CryptoUtils.derivePbkdf2(passwordBytes, saltBytes, false, Integer.valueOf(iterations), Integer.valueOf(keyLength));
            String base64String = Codec.encodeToString(bytes, Base64.NO_WRAP);
            executeCallback(callbackID, base64String);
        } catch (Exception e) {
            executeCallback(callbackID, e);
        }
    }

    /**
     * Generates a random RSA public/private key pair.
     *
     * @param keySize    size of the key pair
     * @param callbackID correlation id of this call
     */
    public void generateRandomRsaKeyPair(String keySize, String callbackID) {
        try {
            // The key pair string from CryptoUtils is passed on unchanged, not base64-encoded like
            // the other results.
            String keyPairJson = CryptoUtils.generateRsaKeyPair(Integer.valueOf(keySize));
            executeCallback(callbackID, keyPairJson);
        } catch (Exception e) {
            executeCallback(callbackID, e);
        }
    }

    /**
     * Encrypts the given data using the given key.
     *
     * @param data       base64 encoded data to be encrypted
     * @param key        base64 encoded public key used for encryption
     * @param callbackID correlation id of this call
     */
    public void encryptRsa(String data, String key, String callbackID) {
        try {
            byte[] dataBytes = Codec.decode(data, Base64.DEFAULT);
            byte[] keyBytes = Codec.decode(key, Base64.DEFAULT);

            // The public key arrives as base64 like the data, and its byte format is whatever
            // CryptoUtils.encryptRsa accepts.
            byte[] bytes = CryptoUtils.encryptRsa(dataBytes, keyBytes);
            String base64String = Codec.encodeToString(bytes, Base64.NO_WRAP);
            executeCallback(callbackID, base64String);
        } catch (Exception e) {
            executeCallback(callbackID, e);
        }
    }

    /**
     * Decrypts the given data using the given key.
     *
     * @param data       base64 encoded data to be decrypted
     * @param key        base64 encoded private key used for decryption
     * @param callbackID correlation id of this call
     */
    public void decryptRsa(String data, String key, String callbackID) {
        try {
            byte[] dataBytes = Codec.decode(data, Base64.DEFAULT);
            byte[] keyBytes = Codec.decode(key, Base64.DEFAULT);

            byte[] bytes = CryptoUtils.decryptRsa(dataBytes, keyBytes);
            String base64String = Codec.encodeToString(bytes, Base64.NO_WRAP);
            executeCallback(callbackID, base64String);
        } catch (Exception e) {
            executeCallback(callbackID, e);
        }
    }

    /**
     * Results go out as varargs, and every method here passes exactly one string.
     */
    protected abstract void executeCallback(String callbackID, String... results);

    /**
     * Receives any Exception caught by the methods above, including parse and argument errors as
     * well as crypto failures.
     */
    protected abstract void executeCallback(String callbackID, Exception error);
}
