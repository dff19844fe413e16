/*
 * Wrapped symmetric key of both parts (001 Key/EncryptedKey, 002 EncryptedSymmetricKey). value is
 * the Base64 of the wrapped key bytes; the plain bytes are only held in memory and never become a
 * JSON property (only "value" is serialized, see the @JsonAutoDetect below).
 * Wrapped form (I-7, chosen once for both parts): under a symmetric cipher, the 16-byte IV
 * followed by AesCipher's output (AES-CBC-PKCS7 ciphertext and its HMAC-SHA256); under an RSA key
 * (KeyCipher), the RSA ciphertext.
 */
package com.zenrodor.java.crypto.key;

import com.zenrodor.java.c.e.errors.ConnectionException;
import com.zenrodor.java.crypto.Cipher;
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
import com.zenrodor.java.error.CancellationToken;
import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.error2.CryptoException;
import com.zenrodor.java.task.CancelToken;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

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
            // a fresh IV for every wrap, kept in front of the ciphertext
            byte[] iv = new byte[WRAP_IV_LENGTH];
            RANDOM.nextBytes(iv);
            cipher.setIv(iv);
            byte[] cipherText = cipher.encrypt(keyBytes);
            byte[] result = Arrays.copyOf(iv, iv.length + cipherText.length);
            System.arraycopy(cipherText, 0, result, iv.length, cipherText.length);
            return result;
        }
        return source.encrypt(keyBytes);
    }

    /**
     * @return the key bytes of a wrapped form
     * @throws ReadException the key of source is not the one the bytes were wrapped with
     */
    public static byte[] unwrap(EncryptedKeySource source, byte[] wrapped) throws ReadException, EncryptionException {
        if (source instanceof Cipher) {
            if (wrapped.length <= WRAP_IV_LENGTH) {
                throw new ReadException();
            }
            Cipher cipher = (Cipher) source;
            cipher.setIv(Arrays.copyOf(wrapped, WRAP_IV_LENGTH));
            try {
                return cipher.decrypt(Arrays.copyOfRange(wrapped, WRAP_IV_LENGTH, wrapped.length));
            } catch (EncryptionException e) {
                // the MAC of a wrapped key does not match under another key
                throw new ReadException();
            }
        }
        try {
            return source.decrypt(wrapped);
        } catch (DecryptionException e) {
            // the RSA key is not the one the bytes were wrapped for
            throw new ReadException();
        }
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
