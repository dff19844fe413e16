/*
 * Holds the JSON metadata of a header, currently only the optional name entry.
 */
package com.zenrodor.java.container.file.header;

import com.fasterxml.jackson.annotation.JsonProperty;

public class HeaderMetadata {

    @JsonProperty
    EncryptedName name;
}
