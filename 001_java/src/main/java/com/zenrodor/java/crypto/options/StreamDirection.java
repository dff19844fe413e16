/*
 * Direction of SymmetricCipher.processStream: READ decrypts from an InputStream, WRITE encrypts
 * into an OutputStream.
 */
package com.zenrodor.java.crypto.options;

public enum StreamDirection {
    READ,
    WRITE
}
