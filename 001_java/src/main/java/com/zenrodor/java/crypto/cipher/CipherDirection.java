/*
 * Direction of the file name cipher: WRITE encrypts a name, READ decrypts it.
 */
package com.zenrodor.java.crypto.cipher;

public enum CipherDirection {
    READ,
    WRITE
}
