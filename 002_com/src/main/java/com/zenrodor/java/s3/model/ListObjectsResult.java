/*
 * Maps a ListBucketResult document from an object listing. Every field is optional, so a response
 * may leave out any of these elements. The root keeps Simple's default strict mode, so each child
 * element the document can carry needs a field here. Numbers such as MaxKeys and Size stay as text
 * for callers to convert.
 */
package com.zenrodor.java.s3.model;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "ListBucketResult")
public class ListObjectsResult {

    /**
     * Inline means the Contents elements repeat straight under the root with no wrapper. If there
     * are none, the list stays null rather than empty, and the same holds for CommonPrefixes.
     */
    @ElementList(inline = true, required = false, name = "Contents")
    private List<ObjectContents> contents;

    @ElementList(inline = true, required = false, name = "CommonPrefixes")
    private List<CommonPrefix> commonPrefixes;

    @Element(required = false, name = "Delimiter")
    private String delimiter;

    @Element(required = false, name = "DisplayName")
    private String displayName;

    @Element(required = false, name = "Encoding-Type")
    private String encodingType;

    @Element(required = false, name = "ETag")
    private String etag;

    @Element(required = false, name = "ID")
    private String id;

    /**
     * This is a primitive, so a missing IsTruncated element reads as false.
     */
    @Element(required = false, name = "IsTruncated")
    private boolean isTruncated;

    @Element(required = false, name = "Key")
    private String key;

    @Element(required = false, name = "LastModified")
    private String lastModified;

    /**
     * Marker and NextMarker are kept as given so that callers can page through a listing together
     * with isTruncated.
     */
    @Element(required = false, name = "Marker")
    private String marker;

    /**
     * This stays a String, so a value like 1000 is not checked as a number during parsing.
     */
    @Element(required = false, name = "MaxKeys")
    private String maxKeys;

    @Element(required = false, name = "Name")
    private String name;

    @Element(required = false, name = "NextMarker")
    private String nextMarker;

    @Element(required = false, name = "Owner")
    private Owner owner;

    @Element(required = false, name = "Prefix")
    private String prefix;

    @Element(required = false, name = "Size")
    private String size;

    @Element(required = false, name = "StorageClass")
    private String storageClass;

    public List<ObjectContents> getContents() {
        return contents;
    }

    public List<CommonPrefix> getCommonPrefixes() {
        return commonPrefixes;
    }

    public String getDelimiter() {
        return delimiter;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEncodingType() {
        return encodingType;
    }

    public String getEtag() {
        return etag;
    }

    public String getId() {
        return id;
    }

    public boolean isTruncated() {
        return isTruncated;
    }

    public String getKey() {
        return key;
    }

    public String getLastModified() {
        return lastModified;
    }

    public String getMarker() {
        return marker;
    }

    public String getMaxKeys() {
        return maxKeys;
    }

    public String getName() {
        return name;
    }

    public String getNextMarker() {
        return nextMarker;
    }

    public Owner getOwner() {
        return owner;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getSize() {
        return size;
    }

    public String getStorageClass() {
        return storageClass;
    }
}
