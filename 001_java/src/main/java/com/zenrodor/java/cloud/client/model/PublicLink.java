/*
 * Holds the enabled attribute of the publicLink element nested in FileDetails.
 */
package com.zenrodor.java.cloud.client.model;

import org.simpleframework.xml.Attribute;

public class PublicLink {

    @Attribute
    private boolean enabled;


    public boolean isEnabled() {
        return this.enabled;
    }
}
