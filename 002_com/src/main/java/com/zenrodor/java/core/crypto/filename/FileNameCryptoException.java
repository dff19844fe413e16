/*
 * Thrown when a file or folder name cannot be encrypted or decrypted.
 */
package com.zenrodor.java.core.crypto.filename;

import com.zenrodor.java.error2.CryptoException;

public class FileNameCryptoException extends CryptoException {

    public FileNameCryptoException() {
        super();
    }

    public FileNameCryptoException(Throwable cause) {
        super();
        this.initCause(cause);
    }
}
