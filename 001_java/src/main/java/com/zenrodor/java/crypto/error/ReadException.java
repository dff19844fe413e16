/*
 * Decryption failed: a MAC did not match or the data could not be decrypted. It is a
 * ConnectionException, the general failure of the EncryptionService calls, so UserImpl can tell
 * a wrong key (ReadException) from the other failures of an unlock.
 */
package com.zenrodor.java.crypto.error;

public class ReadException extends com.zenrodor.java.c.e.errors.ConnectionException {

    public ReadException() {
    }
}
