/*
 * XML model of one file element inside a collection listing. It is exposed through FileSummary
 * with name, ref, size, last-modified time, media type, a presentOnServer flag and optional file
 * data.
 */
package com.zenrodor.java.cloud.client.model;

import com.zenrodor.java.box.response.FileSummary;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "file")
public class FileEntry implements FileSummary {

    @Element
    private String displayName;

    @Element
    private String ref;

    @Element
    private long size;

    @Element
    private String lastModified;

    @Element
    private String mediaType;

    /**
     * Parsed as a boolean, whereas FileDetails keeps the same element as a string.
     */
    @Element
    private boolean presentOnServer;

    /**
     * The only optional element here, so it is null when absent.
     */
    @Element(required = false)
    private String fileData;


    public String getDisplayName() {
        return this.displayName;
    }

    public String getRef() {
        return this.ref;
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

    public boolean isPresentOnServer() {
        return this.presentOnServer;
    }

    public String getFileData() {
        return this.fileData;
    }
}
