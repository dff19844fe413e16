/*
 * Maps an Owner element, which appears in bucket and object listings. ID and DisplayName are both
 * optional and read null when absent.
 */
package com.zenrodor.java.s3.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "Owner")
public class Owner {

    @Element(required = false, name = "ID")
    private String id;

    @Element(required = false, name = "DisplayName")
    private String displayName;

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }
}
