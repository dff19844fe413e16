/*
 * Multipart payload made of named text parts and named file parts, kept in two separate maps that
 * are both empty at construction.
 */
package com.zenrodor.java.network.content;

import java.util.HashMap;
import java.util.Map;

public class MultipartContent extends RequestContent {

    private Map<String, ResponseBody> textParts;
    private Map<String, FileContent> fileParts;

    public MultipartContent(String contentType) {
        super(contentType);
        this.textParts = new HashMap<>();
        this.fileParts = new HashMap<>();
    }

    /**
     * Returns the live map rather than a copy, so entries added here or through addTextPart end up
     * in the same place.
     */
    public Map<String, ResponseBody> getTextParts() {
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
}
