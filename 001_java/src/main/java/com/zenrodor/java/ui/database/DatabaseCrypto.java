/*
 * Implements Codec by encrypting strings with a key and IV built from the two embedded Base64
 * constants. encode turns the text into UTF-8 bytes, encrypts them and returns Base64, and decode
 * runs the same steps backwards. init creates the encryption service, IV bytes and key only where
 * they are still null. It runs before each call, so a key that failed to build is tried again.
 */
package com.zenrodor.java.ui.database;

import com.zenrodor.java.core.Codec;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.base.util.Base64Util;
import com.zenrodor.java.crypto.DefaultEncryptionService;
import com.zenrodor.java.c.e.errors.ConnectionException;
import com.zenrodor.java.crypto.error.EncryptionException;
import com.zenrodor.java.crypto.key.Account;

import java.io.UnsupportedEncodingException;

public class DatabaseCrypto implements Codec {
    private final static String KEY = 
            "OLkrGcupBPqqZCgCHUZ4+FpaXSIU+Sl01oOZx030d9uVi0T3pLbgNIR5s7w0fiZR2uYiargTFOuQ3GkTITqIJQ==";
        
    private final static String IV = 
            "nEjOe1pkHQjLeHr8kMhZ1A==";

    private DefaultEncryptionService crypto;
    private byte[] iv;
    private Account aesKey;
    
    public DatabaseCrypto() {
        this.init();
    }
    
    @Override
    public String encode(final String value) throws ConnectionException, EncryptionException {
        // Null passes through unchanged in both directions, without touching the cipher.
        if (value == null) {
            return null;
        }

        try {
            this.init();
            // A new cipher is created for every call from the same key and IV.
            return Base64Util.encode(
                this.crypto.createCipherWithIv(this.aesKey, this.iv).encrypt(value.getBytes("UTF-8")), 2);
        }
        catch (UnsupportedEncodingException e) {
            Logger.getUI().errorWithException("database-crypto encrypt", e);
            // The encoding failure is logged and rethrown as ConnectionException.
            throw new ConnectionException();
        }
    }

    @Override
    public String decode(final String value) throws ConnectionException, EncryptionException {
        if (value == null) {
            return null;
        }

        try {
            this.init();
            byte[] plain = this.crypto.createCipherWithIv(this.aesKey, this.iv).decrypt(
                    Base64Util.decode(value, 0));
            return new String(plain, "UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            Logger.getUI().errorWithException("database-crypto decrypt", e);
            throw new ConnectionException();
        }
    }

    private void init() {
        if (this.crypto == null) {
            this.crypto = new DefaultEncryptionService();
        }

        if (this.iv == null) {
            this.iv = Base64Util.decode(DatabaseCrypto.IV, 0);
        }
        
        if (this.aesKey == null) {
            try {
                // If the key cannot be built, the error is logged and aesKey stays null for the
                // next init to retry.
                this.aesKey = this.crypto.createKeyFromBytes(Base64Util.decode(DatabaseCrypto.KEY, 0));
            } catch (ConnectionException e) {
                Logger.getSettings().errorWithException("database-crypto init-aeskey", e);
            }
        }
    }
}
