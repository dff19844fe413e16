/*
 * Thrown when a key header handed to the mobile-location crypto is not valid for the signed-in
 * account (AccountLinker.isKeyValid says no), or a stored key cannot be loaded.
 */
package com.zenrodor.java.core.crypto;

import com.zenrodor.java.error2.CryptoException;

public class KeyValidationException extends CryptoException {

    public KeyValidationException() {
        super();
    }
}
