/*
 * Block cipher padding. toString gives the JCE padding name that AesCipher puts into its
 * transformation string; the JSON header stores the constant name.
 */
package com.zenrodor.java.crypto.cipher;

public enum CipherPadding {
    NONE("NoPadding"),
    PKCS5("PKCS5Padding"),
    PKCS7("PKCS7Padding");

    private final String jceName;

    CipherPadding(String jceName) {
        this.jceName = jceName;
    }

    @Override
    public String toString() {
        return jceName;
    }
}
