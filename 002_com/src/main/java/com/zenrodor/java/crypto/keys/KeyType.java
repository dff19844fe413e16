/*
 * Entries of a key map as 001's key holders read them back; entryName as in KeyNames.
 */
package com.zenrodor.java.crypto.keys;

import com.zenrodor.java.crypto.key.KeyNames;

public enum KeyType {
    MASTER_KEY(KeyNames.ENCRYPTED_ACCOUNT_KEY),
    GROUP_MEMBERSHIP(KeyNames.WRAPPING_KEY),
    ANALYTICS(KeyNames.ANALYTICS_KEY);

    private final KeyNames name;

    KeyType(KeyNames name) {
        this.name = name;
    }

    public String getEntryName() {
        return name.getEntryName();
    }

    /** @return the type of an entry name, null for names this program does not know */
    public static KeyType fromEntryName(String entryName) {
        for (KeyType type : values()) {
            if (type.getEntryName().equals(entryName)) {
                return type;
            }
        }
        return null;
    }
}
