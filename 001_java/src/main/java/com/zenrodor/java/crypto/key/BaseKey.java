/*
 * Wrapped symmetric key of both parts (001 Key/EncryptedKey, 002 EncryptedSymmetricKey). value is
 * the Base64 of the wrapped key bytes; the plain bytes are only held in memory and never become a
 * JSON property (only "value" is serialized, see the @JsonAutoDetect below).
 * Wrapped form (I-7, chosen once for both parts): under a symmetric cipher, the 16-byte IV, the
 * AES-CBC-PKCS7 ciphertext and the HMAC-SHA256 of both (the cipher's MAC key); under an RSA key
 * (KeyCipher), the RSA ciphertext.
 */
package com.zenrodor.java.crypto.key;

import com.zenrodor.java.c.e.errors.ConnectionException;
import com.zenrodor.java.crypto.Cipher;
import com.zenrodor.java.crypto.CipherBase;
import com.zenrodor.java.crypto.EncryptedKeySource;
import com.zenrodor.java.crypto.KeyBytes;
import com.zenrodor.java.crypto.KeyWrapper;
import com.zenrodor.java.crypto.SymmetricCipher;
import com.zenrodor.java.crypto.error.EncryptionException;
import com.zenrodor.java.crypto.error.ReadException;
import com.zenrodor.java.crypto.exceptions.DecryptionException;
import com.zenrodor.java.crypto.keys.EncryptedKey;
import com.zenrodor.java.crypto.keys.EncryptedSymmetricKey;
import com.zenrodor.java.crypto.keys.SymmetricKey;
import com.zenrodor.java.crypto.options.MacAlgorithm;
import com.zenrodor.java.error.CancellationToken;
import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.error2.CryptoException;
import com.zenrodor.java.task.CancelToken;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
public class BaseKey implements EncryptedKey, EncryptedSymmetricKey {

    /** Length of the IV in front of a symmetrically wrapped key. */
    public static final int WRAP_IV_LENGTH = 16;

    private static final SecureRandom RANDOM = new SecureRandom();

    @JsonProperty("value")
    private String value;

    @JsonIgnore
    private byte[] bytes;

    public BaseKey() {
    }

    public BaseKey(String value) {
        this.value = value;
    }

    /** Wraps key under source; the key bytes stay available. */
    public BaseKey(EncryptedKeySource source, SymmetricKey key) throws ConnectionException {
        try {
            lock(source, key.getBytes());
        } catch (EncryptionException e) {
            throw new ConnectionException();
        }
    }

    /** @return a new random key, wrapped under source */
    public static BaseKey create(EncryptedKeySource source) throws ConnectionException {
        BaseKey key = new BaseKey();
        key.initialize(source);
        return key;
    }

    /** Makes this a new random key, wrapped under source. */
    public void initialize(EncryptedKeySource source) throws ConnectionException {
        try {
            lock(source, FileKeyBytes.random().getBytes());
        } catch (EncryptionException e) {
            throw new ConnectionException();
        }
    }

    /** Sets the key bytes and value = the bytes wrapped under source. */
    protected void lock(EncryptedKeySource source, byte[] keyBytes) throws EncryptionException {
        this.value = Base64.getEncoder().encodeToString(wrap(source, keyBytes));
        this.bytes = keyBytes;
    }

    /** @return keyBytes wrapped under source (the form described in the class comment) */
    public static byte[] wrap(EncryptedKeySource source, byte[] keyBytes) throws EncryptionException {
        if (source instanceof Cipher) {
            Cipher cipher = (Cipher) source;
            // a fresh IV for every wrap, kept in front of the ciphertext and covered by the MAC
            byte[] iv = new byte[WRAP_IV_LENGTH];
            RANDOM.nextBytes(iv);
            cipher.setIv(iv);
            byte[] ivAndCipherText = concat(iv, cipher.encrypt(keyBytes, MacAlgorithm.NONE));
            return concat(ivAndCipherText, cipher.computeMac(ivAndCipherText));
        }
        return source.encrypt(keyBytes);
    }

    /**
     * @return the key bytes of a wrapped form
     * @throws ReadException the key of source is not the one the bytes were wrapped with
     */
    public static byte[] unwrap(EncryptedKeySource source, byte[] wrapped) throws ReadException, EncryptionException {
        if (source instanceof Cipher) {
            int macOffset = wrapped.length - CipherBase.MAC256_LENGTH;
            if (macOffset <= WRAP_IV_LENGTH) {
                throw new ReadException();
            }
            Cipher cipher = (Cipher) source;
            byte[] ivAndCipherText = Arrays.copyOf(wrapped, macOffset);
            // under another key the MAC does not match
            if (!MessageDigest.isEqual(cipher.computeMac(ivAndCipherText), Arrays.copyOfRange(wrapped, macOffset, wrapped.length))) {
                throw new ReadException();
            }
            cipher.setIv(Arrays.copyOf(wrapped, WRAP_IV_LENGTH));
            return cipher.decrypt(Arrays.copyOfRange(ivAndCipherText, WRAP_IV_LENGTH, ivAndCipherText.length), MacAlgorithm.NONE);
        }
        try {
            return source.decrypt(wrapped);
        } catch (DecryptionException e) {
            // the RSA key is not the one the bytes were wrapped for
            throw new ReadException();
        }
    }

    private static byte[] concat(byte[] first, byte[] second) {
        byte[] result = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    /** Decrypts value under source into the key bytes. */
    protected void unlockWith(EncryptedKeySource source) throws ReadException, EncryptionException {
        if (value == null) {
            throw new ReadException();
        }
        byte[] wrapped;
        try {
            wrapped = Base64.getDecoder().decode(value);
        } catch (IllegalArgumentException e) {
            throw new ReadException();
        }
        this.bytes = unwrap(source, wrapped);
    }

    @Override
    public void decrypt(SymmetricCipher cipher, CancelToken cancelToken) throws ConnectionException, CancelledException {
        cancelToken.throwIfCancelled();
        try {
            unlockWith(cipher);
        } catch (EncryptionException e) {
            throw new ConnectionException();
        }
    }

    @Override
    public void unwrap(KeyWrapper keyWrapper, CancelToken cancelToken) throws ConnectionException, CancelledException {
        cancelToken.throwIfCancelled();
        try {
            unlockWith(keyWrapper);
        } catch (EncryptionException e) {
            throw new ConnectionException();
        }
    }

    @Override
    public String encrypt(SymmetricCipher cipher) throws ConnectionException {
        if (bytes == null) {
            throw new ConnectionException();
        }
        try {
            return Base64.getEncoder().encodeToString(wrap(cipher, bytes));
        } catch (EncryptionException e) {
            throw new ConnectionException();
        }
    }

    @Override
    public void unlock(Cipher cipher, CancellationToken cancellationToken) throws CryptoException, CancelledException {
        unlockFor002(cipher, cancellationToken);
    }

    @Override
    public void unlock(KeyBytes keyBytes, CancellationToken cancellationToken) throws CryptoException, CancelledException {
        unlockFor002(keyBytes, cancellationToken);
    }

    private void unlockFor002(EncryptedKeySource source, CancellationToken cancellationToken) throws CryptoException, CancelledException {
        cancellationToken.throwIfCancelled();
        try {
            unlockWith(source);
        } catch (ReadException e) {
            throw new EncryptionException("key does not unlock");
        }
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public boolean hasKeyBytes() {
        return bytes != null;
    }

    @Override
    public byte[] getBytes() {
        return bytes;
    }

    @Override
    public void setBytes(byte[] bytes) {
        this.bytes = bytes;
    }

    @Override
    public byte[] getEncryptionBytes() {
        return bytes == null ? null : new FileKeyBytes(bytes).getEncryptionBytes();
    }

    @Override
    public byte[] getMacBytes() {
        return bytes == null ? null : new FileKeyBytes(bytes).getMacBytes();
    }
}
