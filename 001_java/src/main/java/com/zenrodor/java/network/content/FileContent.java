/*
 * Payload that points to a file on disk by its path instead of holding the file's bytes, together
 * with the name to present for that file.
 */
package com.zenrodor.java.network.content;

import com.zenrodor.java.file.LocalFile;

import java.io.File;

public class FileContent extends RequestContent {

    private String filePath;
    private String fileName;

    public FileContent(String contentType, String filePath) {
        super(contentType);
        this.filePath = filePath;
        // The name comes from the path through LocalFile, so the path must be one that
        // LocalFile.fromPath accepts.
        this.fileName = LocalFile.fromPath(filePath).getName();
    }

    /**
     * Part 002's form: a file sent as application/octet-stream under its name on disk.
     */
    public FileContent(String filePath) {
        this("application/octet-stream", filePath, new File(filePath).getName());
    }

    /**
     * Use this form when the name to send differs from the name on disk; the path and name are not
     * checked against each other.
     */
    public FileContent(String contentType, String filePath, String fileName) {
        super(contentType);
        this.filePath = filePath;
        this.fileName = fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getPath() {
        return filePath;
    }

    public String getFileName() {
        return fileName;
    }
}
