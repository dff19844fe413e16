/*
 * Collects an ordered list of content parts plus a multipart mode, for content made of several
 * pieces.
 */
package com.zenrodor.java.network.content;

import java.util.ArrayList;
import java.util.List;

public class MultipartContent extends Content {
    private List<Content> contents;
    /**
     * The mode starts as BROWSER_COMPATIBLE and changes only through setMode.
     */
    private MultipartMode mode = MultipartMode.BROWSER_COMPATIBLE;

    public MultipartContent() {
        contents = new ArrayList<Content>();
    }

    /**
     * Any Content may be added, including another MultipartContent, and parts keep insertion
     * order.
     */
    public void addContent(Content content) {
        contents.add(content);
    }

    public List<Content> getContents() {
        // Returns the live list, so parts added through it and through addContent end up in the
        // same list.
        return contents;
    }

    public MultipartMode getMode() {
        return mode;
    }
    public void setMode(MultipartMode mode) {
        this.mode = mode;
    }
}
