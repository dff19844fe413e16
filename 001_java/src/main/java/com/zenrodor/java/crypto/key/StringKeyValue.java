/*
 * 001 name of PemPublicKey, made from the key server's PEM text.
 */
package com.zenrodor.java.crypto.key;

import com.zenrodor.java.crypto.keys.PemPublicKey;

public class StringKeyValue extends PemPublicKey {

    public StringKeyValue(String pem) {
        super(pem);
    }
}
