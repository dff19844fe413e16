/*
 * Holds the name entry of header metadata as an encrypted flag plus the name text;
 * FileHeader.isNameEncrypted reads the flag.
 */
package com.zenrodor.java.container.file.header;

import com.fasterxml.jackson.annotation.JsonProperty;

public class EncryptedName {

    @JsonProperty
    boolean encrypted;

    @JsonProperty
    private String value;

    public EncryptedName() {
    }

    public EncryptedName(boolean encrypted, String name) {
        this.encrypted = encrypted;
        this.value = name;
    }
}
