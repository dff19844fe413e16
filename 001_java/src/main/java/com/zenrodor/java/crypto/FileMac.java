/*
 * The MAC part of AesCipher under a file key: it authenticates the JSON of an encrypted file's
 * header.
 */
package com.zenrodor.java.crypto;

import com.zenrodor.java.crypto.error.EncryptionException;
import com.zenrodor.java.crypto.key.Account;

public class FileMac extends AesCipher {

    public FileMac(Account fileKey) throws EncryptionException {
        super(fileKey);
    }
}
