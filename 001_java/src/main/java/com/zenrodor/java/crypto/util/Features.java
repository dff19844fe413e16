/*
 * Switches of the key handling. With AES_KEY_CACHE_ENABLED a new key holder also gets a wrapping
 * key and a key map holding the account key under it (the layout AesKeyCacheMigration builds).
 */
package com.zenrodor.java.crypto.util;

public final class Features {

    /** On: the key map path is the one the migrations and KeyHolderBase.unlockKeys expect. */
    public static boolean AES_KEY_CACHE_ENABLED = true;

    private Features() {
    }
}
