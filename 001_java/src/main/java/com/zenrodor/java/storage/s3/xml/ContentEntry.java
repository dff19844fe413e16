/*
 * Maps one Contents element of an object listing into strings plus a nested Owner. Every element
 * is optional, so a missing one leaves its field null and does not fail the parse.
 */
package com.zenrodor.java.storage.s3.xml;

import com.zenrodor.java.storage.provider.amazons3.model.ObjectEntry;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "Contents")
public class ContentEntry implements ObjectEntry {

    @Element(required = false, name="ETag")
    private String etag;

    @Element(required = false, name="Key")
    private String key;

    /**
     * Kept as the raw timestamp text; no date parsing happens here.
     */
    @Element(required = false, name="LastModified")
    private String lastModified;

    @Element(required = false, name="Owner")
    private Owner owner;

    /**
     * Size is kept as text, so callers must convert it to a number themselves.
     */
    @Element(required = false, name="Size")
    private String size;

    @Element(required = false, name="StorageClass")
    private String storageClass;

    /**
     * Gets etag.
     *
     * @return the value of etag
     */
    public String getEtag() {
        return etag;
    }

    /**
     * Gets key.
     *
     * @return the value of key
     */
    public String getKey() {
        return key;
    }

    /**
     * Gets lastModified.
     *
     * @return the value of lastModified
     */
    public String getLastModified() {
        return lastModified;
    }

    /**
     * Gets owner.
     *
     * @return the value of owner
     */
    public Owner getOwner() {
        return owner;
    }

    /**
     * Gets size.
     *
     * @return the value of size
     */
    public String getSize() {
        return size;
    }

    /**
     * Gets storageClass.
     *
     * @return the value of storageClass
     */
    public String getStorageClass() {
        return storageClass;
    }

}
