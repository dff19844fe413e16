/*
 * XML model of one collectionContents page. The start, end and hasMore attributes bound the page,
 * and inline collection and file elements are read into two separate lists of entries.
 */
package com.zenrodor.java.cloud.client.model;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "collectionContents")
public class CollectionContents {

    @Attribute
    private int start;

    @Attribute
    private boolean hasMore;

    @Attribute
    private int end;

    /**
     * Because required is false, a page with no collection elements leaves this list null rather
     * than empty, and callers must check for null; the file list below works the same way.
     */
    @ElementList(inline = true, required = false, name = "collection")
    private List<CollectionEntry> collection;

    @ElementList(inline = true, required = false, name = "file")
    private List<FileEntry> file;


    public int getStart() {
        return this.start;
    }

    public boolean hasMore() {
        return this.hasMore;
    }

    public int getEnd() {
        return this.end;
    }

    public List<CollectionEntry> getCollectionFolders() {
        return this.collection;
    }

    public List<FileEntry> getCollectionFiles() {
        return this.file;
    }
}
