/*
 * XML model of one collection element in a listing, exposed through CollectionSummary with its
 * type, display name, ref and contents values.
 */
package com.zenrodor.java.cloud.client.model;

import com.zenrodor.java.box.response.CollectionSummary;
import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "collection")
public class CollectionEntry implements CollectionSummary {

    /**
     * Read from an attribute of the element, while the other three values come from child
     * elements, all of them required.
     */
    @Attribute
    private String type;

    @Element
    private String displayName;

    @Element
    private String ref;

    @Element
    private String contents;


    public String getType() {
        return this.type;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public String getRef() {
        return this.ref;
    }

    public String getContents() {
        return this.contents;
    }
}
