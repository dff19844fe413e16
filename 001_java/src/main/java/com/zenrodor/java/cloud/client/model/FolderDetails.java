/*
 * XML model of a folder element: name, dsid, creation time, optional parent, the collections,
 * files and contents values, and a nested sharing element. Only displayName and parent have
 * setters, so callers can change just those after parsing.
 */
package com.zenrodor.java.cloud.client.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "folder")
public class FolderDetails {

    @Element
    private String displayName;

    @Element
    private String dsid;

    @Element
    private String timeCreated;

    /**
     * The only optional element, so a folder without a parent still parses and leaves this null,
     * while a missing required element makes the parse fail.
     */
    @Element(required = false)
    private String parent;

    @Element
    private String collections;

    @Element
    private String files;

    @Element
    private String contents;

    @Element
    private Sharing sharing;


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

    public String getCollections() {
        return this.collections;
    }

    public String getFiles() {
        return this.files;
    }

    public String getContents() {
        return this.contents;
    }

    public Sharing getSharing() {
        return this.sharing;
    }
}
