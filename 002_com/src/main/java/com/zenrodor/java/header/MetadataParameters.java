/*
 * JSON metadata section of a header, holding only the file name settings.
 */
package com.zenrodor.java.header;

import com.fasterxml.jackson.annotation.JsonProperty;

public class MetadataParameters
{
    @JsonProperty
    NameParameters name;
}
