/*
 * Holds the JSON-mapped MAC settings, a single enabled flag that the no-argument constructor
 * leaves false.
 */
package com.zenrodor.java.container.file.header;

import com.fasterxml.jackson.annotation.JsonProperty;

public class MacParameters {

    @JsonProperty
    private boolean enabled;

    public MacParameters() {
    }

    public MacParameters(boolean enabled) {
        this.enabled = enabled;
    }
}
