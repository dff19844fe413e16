/*
 * A key holder's RSA private key, stored encrypted under a symmetric cipher (the password cipher,
 * a group key or an organization passphrase). value = the PKCS#8 form wrapped the way BaseKey
 * wraps under a symmetric cipher (IV, AES-CBC ciphertext, HMAC-SHA256), Base64. The JCE key is
 * there after decrypt/unlock, or when the pair was just generated; only value is a JSON property.
 */
package com.zenrodor.java.crypto.keys;

import com.zenrodor.java.c.e.errors.ConnectionException;
import com.zenrodor.java.crypto.Cipher;
import com.zenrodor.java.crypto.KeyCipher;
import com.zenrodor.java.crypto.SymmetricCipher;
import com.zenrodor.java.crypto.error.EncryptionException;
import com.zenrodor.java.crypto.error.ReadException;
import com.zenrodor.java.crypto.key.BaseKey;
import com.zenrodor.java.crypto.util.SecurityProvider;
import com.zenrodor.java.error.CancellationToken;
import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.error2.CryptoException;
import com.zenrodor.java.task.CancelToken;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
public class EncryptedPrivateKey {

    @JsonProperty("value")
    private String value;

    @JsonIgnore
    private PrivateKey privateKey;

    @JsonIgnore
    private PemPublicKey publicKey;

    public EncryptedPrivateKey() {
    }

    public EncryptedPrivateKey(String value) {
        this.value = value;
    }

    /** Generates a new RSA pair; its private key is stored encrypted under cipher. */
    protected void generate(Cipher cipher) throws EncryptionException {
        KeyPair pair = KeyCipher.generateKeyPair();
        this.privateKey = pair.getPrivate();
        this.publicKey = PemPublicKey.fromKey(pair.getPublic());
        this.value = Base64.getEncoder().encodeToString(BaseKey.wrap(cipher, privateKey.getEncoded()));
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /** @return the public half: known after generation or decryption */
    public PemPublicKey getKey() {
        return publicKey;
    }

    /** @return the JCE private key, null while the key is locked */
    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    /**
     * Decrypts the private key with cipher.
     *
     * @throws ReadException cipher's key is not the one the private key was stored under
     */
    public void decrypt(SymmetricCipher cipher, CancelToken cancelToken) throws ConnectionException, CancelledException {
        cancelToken.throwIfCancelled();
        try {
            unlockWith(cipher);
        } catch (EncryptionException e) {
            throw new ConnectionException();
        }
    }

    /** 002 form of decrypt. */
    public void unlock(Cipher cipher, CancellationToken cancellationToken) throws CryptoException, CancelledException {
        cancellationToken.throwIfCancelled();
        try {
            unlockWith(cipher);
        } catch (ReadException e) {
            throw new EncryptionException("private key does not unlock");
        }
    }

    /** @return the unlocked private key stored under cipher (value itself is left as it is) */
    public String encrypt(SymmetricCipher cipher) throws ConnectionException {
        if (privateKey == null) {
            throw new ConnectionException();
        }
        try {
            return Base64.getEncoder().encodeToString(BaseKey.wrap(cipher, privateKey.getEncoded()));
        } catch (EncryptionException e) {
            throw new ConnectionException();
        }
    }

    private void unlockWith(Cipher cipher) throws ReadException, EncryptionException {
        if (value == null) {
            throw new ReadException();
        }
        byte[] encoded;
        try {
            encoded = BaseKey.unwrap(cipher, Base64.getDecoder().decode(value));
        } catch (IllegalArgumentException e) {
            throw new ReadException();
        }
        try {
            KeyFactory factory = KeyFactory.getInstance("RSA", SecurityProvider.getProvider());
            PrivateKey key = factory.generatePrivate(new PKCS8EncodedKeySpec(encoded));
            if (key instanceof RSAPrivateCrtKey) {
                RSAPrivateCrtKey crtKey = (RSAPrivateCrtKey) key;
                this.publicKey = PemPublicKey.fromKey(factory.generatePublic(new RSAPublicKeySpec(crtKey.getModulus(), crtKey.getPublicExponent())));
            }
            this.privateKey = key;
        } catch (GeneralSecurityException e) {
            throw new EncryptionException(e.getMessage());
        }
    }
}
