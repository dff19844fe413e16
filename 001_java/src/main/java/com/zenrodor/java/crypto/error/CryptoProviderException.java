/*
 * Generic crypto failure of 001; error2.CryptoException extends it, so a catch of it covers every crypto failure.
 */
package com.zenrodor.java.crypto.error;

public class CryptoProviderException extends Exception {

    public CryptoProviderException() {
    }

    public CryptoProviderException(String message) {
        super(message);
    }
}
