/*
 * CryptoProvider over 001's DefaultEncryptionService, whose ConnectionException failures become
 * CryptoException2 here.
 */
package com.zenrodor.java.crypto;

import com.zenrodor.java.c.e.errors.ConnectionException;
import com.zenrodor.java.crypto.algorithms.PaddingMode;
import com.zenrodor.java.crypto.error.EncryptionException;
import com.zenrodor.java.crypto.errors.CryptoException2;
import com.zenrodor.java.crypto.exceptions.KeyException;
import com.zenrodor.java.crypto.key.Account;
import com.zenrodor.java.crypto.key.BaseKey;
import com.zenrodor.java.crypto.key.FileKeyBytes;
import com.zenrodor.java.crypto.key.KeyHolder;
import com.zenrodor.java.crypto.keys.AesKey;
import com.zenrodor.java.crypto.keys.EncryptedAesKey;
import com.zenrodor.java.crypto.keys.EncryptedPrivateKey;
import com.zenrodor.java.crypto.keys.EncryptedSymmetricKey;
import com.zenrodor.java.crypto.keys.PemPublicKey;
import com.zenrodor.java.crypto.keys.SymmetricKey;
import com.zenrodor.java.crypto.params.CipherMode;
import com.zenrodor.java.error.CancellationToken;
import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.error2.CryptoException;
import com.zenrodor.java.task.CancelToken;

import java.util.Base64;

public class DefaultCryptoProvider implements CryptoProvider {

    private final DefaultEncryptionService service = new DefaultEncryptionService();

    @Override
    public Cipher createCipher(SymmetricKey key, byte[] iv, CipherMode mode, PaddingMode padding) throws CryptoException {
        AesCipher cipher = new AesCipher(toAccount(key), mode, padding.toCipherPadding());
        cipher.setIv(iv);
        return cipher;
    }

    @Override
    public Cipher createCipher(SymmetricKey key) throws CryptoException {
        return new AesCipher(toAccount(key));
    }

    @Override
    public SymmetricKey createSymmetricKey() throws CryptoException2 {
        try {
            return AesKey.createWithSize(256);
        } catch (KeyException e) {
            throw new CryptoException2(e.getMessage());
        }
    }

    @Override
    public SymmetricKey createSymmetricKey(byte[] bytes) throws CryptoException {
        if (bytes == null || bytes.length <= FileKeyBytes.keyLength()) {
            throw new EncryptionException("key bytes too short");
        }
        return new AesKey(bytes);
    }

    @Override
    public EncryptedSymmetricKey createEncryptedSymmetricKey(String value) {
        return new EncryptedAesKey(value);
    }

    @Override
    public KeyBytes createKeyBytes(EncryptedPrivateKey privateKey) {
        return new KeyBytes(privateKey);
    }

    @Override
    public String hashPassword(String password, String email) throws CryptoException2 {
        try {
            return service.hashPassword(password, email);
        } catch (ConnectionException e) {
            throw new CryptoException2();
        }
    }

    @Override
    public String derivePassword(String password, String email) throws CryptoException2 {
        return hashPassword(password, email);
    }

    @Override
    public KeyHolder deriveKeys(String password, byte[] salt, int iterations, CancellationToken cancellationToken) throws CryptoException2, CancelledException {
        cancellationToken.throwIfCancelled();
        try {
            KeyHolder keyHolder = service.createEncryptedKeyFromPassword(password, salt, iterations, bridge(cancellationToken));
            cancellationToken.throwIfCancelled();
            return keyHolder;
        } catch (ConnectionException e) {
            throw new CryptoException2();
        }
    }

    @Override
    public KeyHolder wrapKeys(SymmetricKey key, CancellationToken cancellationToken) throws CryptoException2, CancelledException {
        cancellationToken.throwIfCancelled();
        try {
            KeyHolder keyHolder = service.createEncryptedKeyFromKey(toAccount(key), bridge(cancellationToken));
            cancellationToken.throwIfCancelled();
            return keyHolder;
        } catch (ConnectionException e) {
            throw new CryptoException2();
        }
    }

    @Override
    public KeyHolder createKeyHolder(SymmetricKey key, CancellationToken cancellationToken) throws CryptoException2, CancelledException {
        return wrapKeys(key, cancellationToken);
    }

    @Override
    public EncryptedSymmetricKey encryptSymmetricKey(PemPublicKey publicKey, SymmetricKey key) throws CryptoException2 {
        try {
            return new EncryptedAesKey(new KeyBytes(publicKey), key);
        } catch (KeyException | CryptoException e) {
            throw new CryptoException2(e.getMessage());
        }
    }

    @Override
    public EncryptedSymmetricKey reencryptSymmetricKey(EncryptedSymmetricKey key, EncryptedSymmetricKey target) throws CryptoException2 {
        if (!key.hasKeyBytes() || !target.hasKeyBytes()) {
            throw new CryptoException2("key not unlocked");
        }
        try {
            byte[] wrapped = BaseKey.wrap(new AesCipher(toAccount(key)), target.getBytes());
            EncryptedAesKey result = new EncryptedAesKey(Base64.getEncoder().encodeToString(wrapped));
            result.setBytes(target.getBytes());
            return result;
        } catch (EncryptionException e) {
            throw new CryptoException2(e.getMessage());
        }
    }

    private static Account toAccount(SymmetricKey key) {
        return key == null || key instanceof Account ? (Account) key : new FileKeyBytes(key.getBytes());
    }

    /** A 001 token that reads the 002 token's state. */
    private static CancelToken bridge(final CancellationToken cancellationToken) {
        return new CancelToken() {
            @Override
            public boolean isCancelled() {
                return cancellationToken.isCancelled();
            }

            @Override
            public void throwIfCancelled() throws CancelledException {
                cancellationToken.throwIfCancelled();
            }
        };
    }
}
