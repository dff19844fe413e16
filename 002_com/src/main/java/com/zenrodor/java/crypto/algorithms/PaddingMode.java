/*
 * 002 name of CipherPadding: the same constants, the same JCE names. The crypto provider maps it
 * onto CipherPadding by constant name.
 */
package com.zenrodor.java.crypto.algorithms;

import com.zenrodor.java.crypto.cipher.CipherPadding;

public enum PaddingMode {
    NONE,
    PKCS5,
    PKCS7;

    public CipherPadding toCipherPadding() {
        return CipherPadding.valueOf(name());
    }

    @Override
    public String toString() {
        return toCipherPadding().toString();
    }
}
