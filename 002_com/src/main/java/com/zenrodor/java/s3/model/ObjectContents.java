/*
 * Maps one Contents entry of an object listing: key, ETag, last-modified time, size, storage class
 * and an optional nested Owner. Every element is optional, so any getter may return null. Size and
 * LastModified stay as the raw element text and are not converted to number or date types.
 */
package com.zenrodor.java.s3.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "Contents")
public class ObjectContents {

    @Element(required = false, name = "ETag")
    private String etag;

    @Element(required = false, name = "Key")
    private String key;

    @Element(required = false, name = "LastModified")
    private String lastModified;

    @Element(required = false, name = "Owner")
    private Owner owner;

    /**
     * A size such as 1024 comes back as the text "1024", and callers parse it.
     */
    @Element(required = false, name = "Size")
    private String size;

    @Element(required = false, name = "StorageClass")
    private String storageClass;

    public String getEtag() {
        return etag;
    }

    public String getKey() {
        return key;
    }

    public String getLastModified() {
        return lastModified;
    }

    public Owner getOwner() {
        return owner;
    }

    public String getSize() {
        return size;
    }

    public String getStorageClass() { return storageClass; }
}
