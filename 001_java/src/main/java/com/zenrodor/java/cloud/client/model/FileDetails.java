/*
 * XML model of a file element with full details: name, dsid, timestamps, parent, size, media type,
 * server presence, versions and a nested public link, plus optional file data and image. Only
 * displayName and parent have setters, so they are the only fields callers can change after
 * parsing.
 */
package com.zenrodor.java.cloud.client.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "file")
public class FileDetails {

    @Element
    private String displayName;

    @Element
    private String dsid;

    @Element
    private String timeCreated;

    @Element
    private String parent;

    /**
     * Parsed as a long, so sizes beyond the int range fit without overflow.
     */
    @Element
    private long size;

    @Element
    private String lastModified;

    @Element
    private String mediaType;

    /**
     * Kept as text here, whereas FileEntry reads the same element as a boolean.
     */
    @Element
    private String presentOnServer;

    /**
     * Optional, so it stays null when the element is absent; image below behaves the same way,
     * while every other element must be present.
     */
    @Element(required = false)
    private String fileData;

    @Element
    private String versions;

    @Element
    private PublicLink publicLink;

    @Element(required = false)
    private Image image;


    public String getDisplayName() {
        return this.displayName;
    }

    public void setDisplayName(String value) {
        this.displayName = value;
    }

    public String getDsid() {
        return this.dsid;
    }

    public String getTimeCreated() {
        return this.timeCreated;
    }

    public String getParent() {
        return this.parent;
    }

    public void setParent(String value) {
        this.parent = value;
    }

    public long getSize() {
        return this.size;
    }

    public String getLastModified() {
        return this.lastModified;
    }

    public String getMediaType() {
        return this.mediaType;
    }

    public String getPresentOnServer() {
        return this.presentOnServer;
    }

    public String getFileData() {
        return this.fileData;
    }

    public String getVersions() {
        return this.versions;
    }

    public PublicLink getPublicLink() {
        return this.publicLink;
    }

    public Image getImage() {
        return this.image;
    }
}
