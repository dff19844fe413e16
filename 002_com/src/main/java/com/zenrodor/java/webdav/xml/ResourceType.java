/*
 * Maps the resourcetype element. A collection child, which marks a folder, becomes a non-null
 * collection field; any other content leaves it null.
 */
package com.zenrodor.java.webdav.xml;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "resourcetype", strict = false)
public class ResourceType {

    @Element(name = "collection", required = false)
    private WebDavCollection collection;

    public WebDavCollection getCollection() {
        return collection;
    }

    public void setCollection(WebDavCollection collection) {
        this.collection = collection;
    }
}
