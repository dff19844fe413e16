/*
 * Wraps a file to be sent as request content, keeping the path and the name to report for it. The
 * single-argument constructor takes the name from the path; the two-argument one lets the name
 * differ from the path.
 */
package com.zenrodor.java.network.content;

import java.io.File;

public class FileContent extends Content {
    private String fileName;
    private String filePath;

    public FileContent(String filePath) {
        this.filePath = filePath;
        // File.getName keeps only the last path component, e.g. "/tmp/a/report.pdf" gives
        // "report.pdf".
        fileName = new File(filePath).getName();
    }

    public FileContent(String filePath, String fileName) {
        this.filePath = filePath;
        this.fileName = fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getFileName() {
        return fileName;
    }
}
