/*
 * Wraps the resourcetype element; getCollection returns non-null only when a collection child was
 * present, which marks the resource as a folder.
 */
package com.zenrodor.java.f.e.p.davxml;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "resourcetype", strict = false)
public class ResourceType {

    @Element(name = "collection", required = false)
    private DavCollection collection;

    public DavCollection getCollection() {
        return collection;
    }

    public void setCollection(DavCollection collection) {
        this.collection = collection;
    }
}
