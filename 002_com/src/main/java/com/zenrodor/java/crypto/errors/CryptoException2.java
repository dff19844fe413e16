/*
 * Service-level crypto failure of 002 (file encryption, database crypto).
 */
package com.zenrodor.java.crypto.errors;

public class CryptoException2 extends Exception {

    public CryptoException2() {
    }

    public CryptoException2(String message) {
        super(message);
    }
}
