/*
 * Multipart payload made of named text parts and named file parts, kept in two separate maps that
 * are both empty at construction.
 */
package com.zenrodor.java.network.content;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MultipartContent extends RequestContent {

    private Map<String, RequestContent> textParts;
    private Map<String, FileContent> fileParts;

    /**
     * Part 002's list of parts, in the order they were added, and how they are written.
     */
    private List<Content> contents = new ArrayList<>();
    private MultipartMode mode = MultipartMode.BROWSER_COMPATIBLE;

    public MultipartContent() {
        this("multipart/form-data");
    }

    public MultipartContent(String contentType) {
        super(contentType);
        this.textParts = new HashMap<>();
        this.fileParts = new HashMap<>();
    }

    /**
     * Returns the live map rather than a copy, so entries added here or through addTextPart end up
     * in the same place.
     */
    public Map<String, RequestContent> getTextParts() {
        return this.textParts;
    }

    /**
     * Adding a key that is already present replaces the earlier part, because parts are stored in
     * a HashMap; addFilePart behaves the same way.
     */
    public void addTextPart(String key, ResponseBody value) {
        this.textParts.put(key, value);
    }

    public Map<String, FileContent> getFileParts() {
        return this.fileParts;
    }

    public void addFilePart(String key, FileContent value) {
        this.fileParts.put(key, value);
    }

    /**
     * A file part goes to the file parts, any other part to the text parts.
     */
    public void addPart(String key, RequestContent value) {
        if (value instanceof FileContent) {
            addFilePart(key, (FileContent) value);
        } else {
            this.textParts.put(key, value);
        }
    }

    public void addContent(Content content) {
        this.contents.add(content);
    }

    public List<Content> getContents() {
        return this.contents;
    }

    public MultipartMode getMode() {
        return this.mode;
    }

    public void setMode(MultipartMode mode) {
        this.mode = mode;
    }
}
