/*
 * Holds the enabled attribute of the sharing element inside FolderDetails.
 */
package com.zenrodor.java.cloud.client.model;

import org.simpleframework.xml.Attribute;

public class Sharing {

    @Attribute
    private boolean enabled;


    public boolean getEnabled() {
        return this.enabled;
    }
}
