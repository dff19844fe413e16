/*
 * Direction of Cipher.crypt, as 002's file encryption names it; maps onto StreamDirection by
 * constant name.
 */
package com.zenrodor.java.crypto.cipher;

import com.zenrodor.java.crypto.options.StreamDirection;

public enum CryptoMode {
    READ,
    WRITE;

    public StreamDirection toStreamDirection() {
        return StreamDirection.valueOf(name());
    }
}
