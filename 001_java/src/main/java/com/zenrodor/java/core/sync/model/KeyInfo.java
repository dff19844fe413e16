/*
 * The key-derivation parameters that go with a passphrase: its salt and iteration count.
 */
package com.zenrodor.java.core.sync.model;

public class KeyInfo {

    private final byte[] salt;
    private final int kdfIterations;

    public KeyInfo(byte[] salt, int kdfIterations) {
        this.salt = salt;
        this.kdfIterations = kdfIterations;
    }

    public byte[] getSalt() {
        return this.salt;
    }

    public int getKdfIterations() {
        return this.kdfIterations;
    }
}
