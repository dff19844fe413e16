/*
 * A cipher operation failed (algorithm, key, padding or stream error).
 */
package com.zenrodor.java.crypto.error;

public class EncryptionException extends com.zenrodor.java.error2.CryptoException {

    public EncryptionException() {
    }

    private String detail;

    public EncryptionException(String message) {
        this.detail = message;
    }

    @Override
    public String getMessage() {
        return detail;
    }
}
