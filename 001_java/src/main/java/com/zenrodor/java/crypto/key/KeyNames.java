/*
 * Entries of a key holder's key map, as 001's key creation and migrations name them. name is the
 * string key of the entry in the key server's "keys" object (I-6, chosen once for both parts and
 * shared with KeyType and KeyAttribute).
 */
package com.zenrodor.java.crypto.key;

public enum KeyNames {
    /** The account key, wrapped under the wrapping key. */
    ENCRYPTED_ACCOUNT_KEY("masterKey"),
    /** Key that wraps group membership keys. */
    WRAPPING_KEY("groupMembershipKey"),
    /** Key of the analytics data. */
    ANALYTICS_KEY("analyticsKey");

    private final String entryName;

    KeyNames(String entryName) {
        this.entryName = entryName;
    }

    public String getEntryName() {
        return entryName;
    }
}
