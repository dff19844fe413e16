/*
 * Holds the properties of one WebDAV resource as Simple XML parses them from a prop element, one
 * field per recognised child element. Every element is optional, so an absent one leaves an object
 * field null and a numeric field zero. Because the root is not strict, elements with no matching
 * field are skipped instead of failing the parse. Values stay as the server's raw text, apart from
 * the length, the attribute value and the nested resource type, and no getter converts or
 * validates them.
 */
package com.zenrodor.java.f.e.p.davxml;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "prop", strict = false)
public class DavProperties {

    /**
     * Dates are stored exactly as the server sends them; no date parsing happens here.
     */
    @Element(name = "creationdate", required = false)
    private String creationDate;

    @Element(name = "getlastmodified", required = false)
    private String lastModified;

    @Element(name = "displayname", required = false)
    private String displayName;

    /**
     * Parsed as a nested object: a folder is signalled by a collection child inside it, otherwise
     * that object's collection field is null, and this whole field is null when the server omits
     * the element.
     */
    @Element(name = "resourcetype", required = false)
    private ResourceType resourceType;

    /**
     * These flag-like properties keep the server's text rather than a boolean; null means the
     * element was absent.
     */
    @Element(name = "iscollection", required = false)
    private String isCollection;

    @Element(name = "isFolder", required = false)
    private String isFolder;

    @Element(name = "ishidden", required = false)
    private String isHidden;

    /**
     * Inline list: each getcontenttype element sits directly under prop without a wrapper and adds
     * one entry, so a reply with two such elements gives a two-item list; with none the field
     * stays null, not empty.
     */
    @ElementList(entry = "getcontenttype", required = false, inline = true)
    private List<String> contentType;

    /**
     * A primitive, so a missing element reads as 0 and cannot be told apart from a zero-length
     * resource.
     */
    @Element(name = "getcontentlength", required = false)
    private long contentLength;

    @Element(name = "getetag", required = false)
    private String eTag;

    /**
     * Image dimensions are kept as text; nothing here turns them into numbers.
     */
    @Element(name = "imagewidth", required = false)
    private String imageWidth;

    @Element(name = "imageheight", required = false)
    private String imageHeight;

    @Element(name = "thumbnailuri", required = false)
    private String thumbnailUri;

    /**
     * The Win32-prefixed elements are matched in the namespace referenced here, not the default
     * one; this attribute value is an int that reads as 0 when absent.
     */
    @Element(name = "Win32FileAttributes", required = false)
    @Namespace(reference = "urn:schemas-microsoft-com:")
    private int win32FileAttributes;

    @Element(name = "Win32CreationTime", required = false)
    @Namespace(reference = "urn:schemas-microsoft-com:")
    private String win32CreationTime;

    @Element(name = "Win32LastModifiedTime", required = false)
    @Namespace(reference = "urn:schemas-microsoft-com:")
    private String win32LastModifiedTime;

    @Element(name = "Win32LastAccessTime", required = false)
    @Namespace(reference = "urn:schemas-microsoft-com:")
    private String win32LastAccessTime;

    public String getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(String creationDate) {
        this.creationDate = creationDate;
    }

    public String getLastModified() {
        return lastModified;
    }

    public void setLastModified(String lastModified) {
        this.lastModified = lastModified;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public ResourceType getResourceType() {
        return resourceType;
    }

    public void setResourceType(ResourceType resourceType) {
        this.resourceType = resourceType;
    }

    public String getIsCollection() {
        return isCollection;
    }

    public void setIsCollection(String isCollection) {
        this.isCollection = isCollection;
    }

    public String getIsFolder() {
        return isFolder;
    }

    public void setIsFolder(String isFolder) {
        this.isFolder = isFolder;
    }

    public String getIsHidden() {
        return isHidden;
    }

    public void setIsHidden(String isHidden) {
        this.isHidden = isHidden;
    }

    public List<String> getContentType() {
        return contentType;
    }

    public void setContentType(List<String> contentType) {
        this.contentType = contentType;
    }

    public long getContentLength() {
        return contentLength;
    }

    public void setContentLength(long contentLength) {
        this.contentLength = contentLength;
    }

    public String geteTag() {
        return eTag;
    }

    public void seteTag(String eTag) {
        this.eTag = eTag;
    }

    public String getImageWidth() {
        return imageWidth;
    }

    public void setImageWidth(String imageWidth) {
        this.imageWidth = imageWidth;
    }

    public String getImageHeight() {
        return imageHeight;
    }

    public void setImageHeight(String imageHeight) {
        this.imageHeight = imageHeight;
    }

    public String getThumbnailUri() {
        return thumbnailUri;
    }

    public void setThumbnailUri(String thumbnailUri) {
        this.thumbnailUri = thumbnailUri;
    }

    public int getWin32FileAttributes() {
        return win32FileAttributes;
    }

    public void setWin32FileAttributes(int win32FileAttributes) {
        this.win32FileAttributes = win32FileAttributes;
    }

    public String getWin32CreationTime() {
        return win32CreationTime;
    }

    public void setWin32CreationTime(String win32CreationTime) {
        this.win32CreationTime = win32CreationTime;
    }

    public String getWin32LastModifiedTime() {
        return win32LastModifiedTime;
    }

    public void setWin32LastModifiedTime(String win32LastModifiedTime) {
        this.win32LastModifiedTime = win32LastModifiedTime;
    }

    public String getWin32LastAccessTime() {
        return win32LastAccessTime;
    }

    public void setWin32LastAccessTime(String win32LastAccessTime) {
        this.win32LastAccessTime = win32LastAccessTime;
    }

}
