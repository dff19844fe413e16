/*
 * KeyFormat made from the key server's string, or generated as a new RSA pair (fromCipher).
 */
package com.zenrodor.java.crypto.key;

import com.zenrodor.java.c.e.errors.ConnectionException;
import com.zenrodor.java.crypto.SymmetricCipher;
import com.zenrodor.java.crypto.error.EncryptionException;

public class StringKeyFormat extends KeyFormat {

    private StringKeyFormat() {
    }

    public StringKeyFormat(String value) {
        super(value);
    }

    /** @return a new RSA pair whose private key is stored encrypted under cipher */
    public static StringKeyFormat fromCipher(SymmetricCipher cipher) throws ConnectionException {
        StringKeyFormat key = new StringKeyFormat();
        try {
            key.generate(cipher);
        } catch (EncryptionException e) {
            throw new ConnectionException();
        }
        return key;
    }
}
