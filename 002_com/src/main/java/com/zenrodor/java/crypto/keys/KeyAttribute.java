/*
 * Entries of a key map as 002 names them; entryName as in KeyNames.
 */
package com.zenrodor.java.crypto.keys;

import com.zenrodor.java.crypto.key.KeyNames;

public enum KeyAttribute {
    MASTER_KEY(KeyNames.ENCRYPTED_ACCOUNT_KEY),
    GROUP_MEMBERSHIP(KeyNames.WRAPPING_KEY),
    ANALYTICS(KeyNames.ANALYTICS_KEY);

    private final KeyNames name;

    KeyAttribute(KeyNames name) {
        this.name = name;
    }

    public String getEntryName() {
        return name.getEntryName();
    }
}
