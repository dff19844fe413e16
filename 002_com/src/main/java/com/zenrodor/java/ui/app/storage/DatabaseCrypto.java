/*
 * Encrypts and decrypts strings by converting them to UTF-8 bytes, running them through a cipher
 * built from a fixed key and IV, and carrying the ciphertext as Base64 text. The constructor,
 * encrypt and decrypt all call init first. init lazily builds the Cryptor, the IV bytes and the
 * unwrapped key, so each is created once and reused. A null input to either method returns null.
 */
package com.zenrodor.java.ui.app.storage;

import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.support.Crypto;
import com.zenrodor.java.common.encoding.Base64;
import com.zenrodor.java.crypto.Cryptor;
import com.zenrodor.java.crypto.errors.CryptoException2;
import com.zenrodor.java.crypto.keys.SymmetricKey;

import java.io.UnsupportedEncodingException;

/**
 * Encrypts and decrypts values stored in the settings database.
 */
public class DatabaseCrypto implements Crypto {

    /**
     * Both constants are Base64 text decoded in init: the IV bytes are used as they are, while the
     * key bytes are first unwrapped by the cryptor.
     */
    private static final String IV_BASE64 = "nEjOe1pkHQjLeHr8kMhZ1A==";
    private static final String KEY = "OLkrGcupBPqqZCgCHUZ4+FpaXSIU+Sl01oOZx030d9uVi0T3pLbgNIR5s7w0fiZR2uYiargTFOuQ3GkTITqIJQ==";

    private Cryptor cryptor;

    private SymmetricKey aesKey;
    private byte[] ivBytes;

    /**
     * Constructs the Crypto
     */
    public DatabaseCrypto() {
        // If unwrapping the key fails here, aesKey stays null and the next encrypt or decrypt call
        // tries again.
        init();
    }

    @Override
    public String encrypt(String data) throws CryptoException2 {
        if (data == null) {
            return null;
        }

        try {
            init();

            byte[] bytes = data.getBytes("UTF-8");
            // A new cipher is created on each call, always from the same key and IV.
            byte[] encryptedBytes = cryptor.createCipher(aesKey, ivBytes).encrypt(bytes);

            // NO_WRAP keeps the output on a single line; decrypt reads it back with
            // Base64.DEFAULT.
            return Base64.encodeToString(encryptedBytes, Base64.NO_WRAP);
        } catch (UnsupportedEncodingException e) {
            Logger.getUi().errorWithThrowable("database-crypto encrypt", e);
        }

        // Reached only after an UnsupportedEncodingException is logged, so callers get
        // CryptoException2 instead of that exception.
        throw new CryptoException2();
    }

    @Override
    public String decrypt(String data) throws CryptoException2 {
        if (data == null) {
            return null;
        }

        try {
            init();

            byte[] encryptedBytes = Base64.decode(data, Base64.DEFAULT);
            byte[] bytes = cryptor.createCipher(aesKey, ivBytes).decrypt(encryptedBytes);

            return new String(bytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Logger.getUi().errorWithThrowable("database-crypto decrypt", e);
        }

        throw new CryptoException2();
    }

    /**
     * Each field is set only while it is still null. A failed key unwrap is logged rather than
     * thrown, which leaves aesKey null for the cipher call that follows.
     */
    private void init() {
        if (cryptor == null) {
            cryptor = new Cryptor();
        }

        if (ivBytes == null) {
            ivBytes = Base64.decode(IV_BASE64, Base64.DEFAULT);
        }

        if (aesKey == null) {
            try {
                this.aesKey = this.cryptor.unwrapKey(Base64.decode(KEY, Base64.DEFAULT));
            } catch (CryptoException2 e) {
                Logger.getSettings().errorWithThrowable("database-crypto init-aeskey", e);
            }
        }
    }
}
