/*
 * Thrown when a key header cannot be read, written or identified (key id, folder key, file key).
 */
package com.zenrodor.java.core.crypto.header;

import com.zenrodor.java.error2.CryptoException;

public class KeyHeaderException extends CryptoException {

    public KeyHeaderException() {
        super();
    }

    public KeyHeaderException(Throwable cause) {
        super();
        this.initCause(cause);
    }
}
