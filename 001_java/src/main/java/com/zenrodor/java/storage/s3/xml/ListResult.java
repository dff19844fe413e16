/*
 * Maps one ListBucketResult page of an object listing: object entries, grouped prefixes, the
 * request echo (Name, Prefix, Delimiter, Marker, MaxKeys) and paging state. Simple XML fills the
 * fields by reflection and the getters only expose them. Objects come from Contents and
 * folder-like groups from CommonPrefixes. IsTruncated and NextMarker tell whether a further page
 * exists and where it starts.
 */
package com.zenrodor.java.storage.s3.xml;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "ListBucketResult")
public class ListResult {

    /**
     * Inline list: Contents elements sit directly under the root with no wrapper element. Because
     * it is optional, a page with no objects leaves this field null, not an empty list, so callers
     * must check for null.
     */
    @ElementList(inline = true, required = false, name = "Contents")
    private List<ContentEntry> contents;

    /**
     * Gets the same inline, optional handling. When the request used a Delimiter, keys sharing a
     * prefix up to it are grouped here instead of appearing in Contents. For example, with
     * delimiter / the keys a/1 and a/2 yield one entry, a/.
     */
    @ElementList(inline = true, required = false, name="CommonPrefixes")
    private List<CommonPrefix> commonPrefixes;

    @Element(required = false, name="Delimiter")
    private String delimiter;

    @Element(required = false, name="DisplayName")
    private String displayName;

    @Element(required = false, name="Encoding-Type")
    private String encodingType;

    @Element(required = false, name="ETag")
    private String etag;

    @Element(required = false, name="ID")
    private String id;

    /**
     * A primitive field: if IsTruncated is absent it stays false, so a missing element reads as
     * the last page.
     */
    @Element(required = false, name="IsTruncated")
    private boolean isTruncated;

    @Element(required = false, name="Key")
    private String key;

    @Element(required = false, name="LastModified")
    private String lastModified;

    @Element(required = false, name="Marker")
    private String marker;

    /**
     * MaxKeys is kept as text, not as a number.
     */
    @Element(required = false, name="MaxKeys")
    private String maxKeys;

    @Element(required = false, name="Name")
    private String name;

    /**
     * Stays null when the response omits NextMarker.
     */
    @Element(required = false, name="NextMarker")
    private String nextMarker;

    @Element(required = false, name="Owner")
    private Owner owner;

    @Element(required = false, name="Prefix")
    private String prefix;

    @Element(required = false, name="Size")
    private String size;

    @Element(required = false, name="StorageClass")
    private String storageClass;

    /**
     * Gets contents.
     *
     * @return the value of contents
     */
    public List<ContentEntry> getContents() {
        return contents;
    }

    /**
     * Gets commonPrefixes.
     *
     * @return the value of commonPrefixes
     */
    public List<CommonPrefix> getCommonPrefixes() {
        return commonPrefixes;
    }

    /**
     * Gets delimiter.
     *
     * @return the value of delimiter
     */
    public String getDelimiter() {
        return delimiter;
    }

    /**
     * Gets displayName.
     *
     * @return the value of displayName
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * Gets encodingType.
     *
     * @return the value of encodingType
     */
    public String getEncodingType() {
        return encodingType;
    }

    /**
     * Gets etag.
     *
     * @return the value of etag
     */
    public String getEtag() {
        return etag;
    }

    /**
     * Gets id.
     *
     * @return the value of id
     */
    public String getId() {
        return id;
    }

    /**
     * Gets isTruncated.
     *
     * @return the value of isTruncated
     */
    public boolean isTruncated() {
        return isTruncated;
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
     * Gets marker.
     *
     * @return the value of marker
     */
    public String getMarker() {
        return marker;
    }

    /**
     * Gets maxKeys.
     *
     * @return the value of maxKeys
     */
    public String getMaxKeys() {
        return maxKeys;
    }

    /**
     * Gets name.
     *
     * @return the value of name
     */
    public String getName() {
        return name;
    }

    /**
     * Gets nextMarker.
     *
     * @return the value of nextMarker
     */
    public String getNextMarker() {
        return nextMarker;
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
     * Gets prefix.
     *
     * @return the value of prefix
     */
    public String getPrefix() {
        return prefix;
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
