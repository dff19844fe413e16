/*
 * Maps an Owner element to its ID and DisplayName. Both are optional, so an Owner with only one of
 * them still parses and leaves the other null.
 */
package com.zenrodor.java.storage.s3.xml;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "Owner")
public class Owner {

    @Element(required = false, name = "ID")
    private String id;

    @Element(required = false, name = "DisplayName")
    private String displayName;

    /**
     * Gets id.
     *
     * @return the value of id
     */
    public String getId() {
        return id;
    }

    /**
     * Gets displayName.
     *
     * @return the value of displayName
     */
    public String getDisplayName() {
        return displayName;
    }

}
