/*
 * Direction of SymmetricCipher.process, as 001's file encryption names it; maps onto
 * StreamDirection by constant name.
 */
package com.zenrodor.java.crypto.cipher;

import com.zenrodor.java.crypto.options.StreamDirection;

public enum CryptDirection {
    READ,
    WRITE;

    public StreamDirection toStreamDirection() {
        return StreamDirection.valueOf(name());
    }
}
