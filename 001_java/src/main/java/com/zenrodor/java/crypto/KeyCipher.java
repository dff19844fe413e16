/*
 * RSA wrap/unwrap of key bytes: encrypt with a key holder's public key, decrypt with its unlocked
 * private key. Done by the JCE at SecurityProvider's provider.
 */
package com.zenrodor.java.crypto;

import com.zenrodor.java.crypto.error.EncryptionException;
import com.zenrodor.java.crypto.exceptions.DecryptionException;
import com.zenrodor.java.crypto.key.KeyValue;
import com.zenrodor.java.crypto.keys.EncryptedPrivateKey;
import com.zenrodor.java.crypto.keys.PemPublicKey;
import com.zenrodor.java.crypto.util.SecurityProvider;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

public class KeyCipher implements KeyWrapper {

    /**
     * RSA parameters (I-5), chosen once for both parts: 2048-bit keys, OAEP padding with SHA-256
     * and MGF1-SHA-256.
     */
    public static final int RSA_KEY_SIZE = 2048;

    public static final String RSA_TRANSFORMATION = "RSA/NONE/OAEPWithSHA256AndMGF1Padding";

    private final KeyValue publicKey;

    private final EncryptedPrivateKey privateKey;

    /** For wrapping: the public key. */
    public KeyCipher(KeyValue publicKey) {
        this.publicKey = publicKey;
        this.privateKey = null;
    }

    /** For unwrapping: the private key, which must be decrypted (unlocked) before decrypt. */
    public KeyCipher(EncryptedPrivateKey privateKey) {
        this.publicKey = null;
        this.privateKey = privateKey;
    }

    /** @return a new RSA key pair of RSA_KEY_SIZE bits */
    public static KeyPair generateKeyPair() throws EncryptionException {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", SecurityProvider.getProvider());
            generator.initialize(RSA_KEY_SIZE);
            return generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new EncryptionException(e.getMessage());
        }
    }

    @Override
    public byte[] encrypt(byte[] data) throws EncryptionException {
        java.security.PublicKey key;
        if (publicKey != null) {
            key = new PemPublicKey(publicKey.asString()).toKey();
        } else if (privateKey != null && privateKey.getKey() != null) {
            key = privateKey.getKey().toKey();
        } else {
            throw new EncryptionException("no public key");
        }
        try {
            javax.crypto.Cipher rsa = javax.crypto.Cipher.getInstance(RSA_TRANSFORMATION, SecurityProvider.getProvider());
            rsa.init(javax.crypto.Cipher.ENCRYPT_MODE, key);
            return rsa.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new EncryptionException(e.getMessage());
        }
    }

    /**
     * @throws DecryptionException the data was not wrapped for this private key
     */
    @Override
    public byte[] decrypt(byte[] data) throws DecryptionException, EncryptionException {
        if (privateKey == null || privateKey.getPrivateKey() == null) {
            throw new EncryptionException("private key not unlocked");
        }
        try {
            javax.crypto.Cipher rsa = javax.crypto.Cipher.getInstance(RSA_TRANSFORMATION, SecurityProvider.getProvider());
            rsa.init(javax.crypto.Cipher.DECRYPT_MODE, privateKey.getPrivateKey());
            return rsa.doFinal(data);
        } catch (BadPaddingException | IllegalBlockSizeException | org.bouncycastle.crypto.DataLengthException e) {
            // another key's modulus can be smaller than the wrapped value: also not wrapped for this key
            throw new DecryptionException();
        } catch (GeneralSecurityException e) {
            throw new EncryptionException(e.getMessage());
        }
    }
}
