/*
 * Implements LocalFile on top of java.io.File: the constructor turns a plain path or a file URI
 * into a File, and every operation delegates to it. Paths are exposed as absolute paths, so
 * getPath, getUri and the children built by listFiles all agree, and equality compares the wrapped
 * File.
 */
package com.zenrodor.java.file;

import com.zenrodor.java.logging.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class LocalFile2 extends LocalFile {
    private File file;

    public LocalFile2(String path) {
        // Strip the file:// scheme so that a plain path remains
        if (path.startsWith("file://")) {
            path = path.replace("file://", "");
        }

        this.file = new File(path);
    }

    @Override
    public InputStream openInputStream() throws FileNotFoundException {
        return new FileInputStream(this.file);
    }

    @Override
    public OutputStream openOutputStream() throws FileNotFoundException {
        return new FileOutputStream(this.file);
    }

    @Override
    public OutputStream openAppendStream(boolean append) throws FileNotFoundException {
        return new FileOutputStream(this.file, append);
    }

    @Override
    public boolean exists() {
        return this.file.exists();
    }

    @Override
    public String getParent() {
        return this.file.getParent();
    }

    @Override
    public boolean mkdirs() {
        return this.file.mkdirs();
    }

    @Override
    public boolean createNewFile() {
        try {
            // An IOException is logged and turned into false, so callers cannot tell it apart from
            // a file that already exists.
            return this.file.createNewFile();
        } catch (IOException io) {
            Logger.getCommon().errorWithException("io-file create-new-file", io);
        }

        return false;
    }

    @Override
    public String getName() {
        return this.file.getName();
    }

    @Override
    public String getPath() {
        return this.file.getAbsolutePath();
    }

    @Override
    public boolean delete() {
        return this.file.delete();
    }

    @Override
    public LocalFile[] listFiles() {
        File[] files = this.file.listFiles();
        LocalFile[] localFiles;

        // java.io.File.listFiles returns null for a non-directory or on an I/O error; both cases
        // become an empty array here.
        if (files != null) {
            localFiles = new LocalFile[files.length];

            for (int i = 0; i < files.length; i++) {
                localFiles[i] = new LocalFile2(files[i].getAbsolutePath());
            }
        } else {
            localFiles = new LocalFile[0];
        }

        return localFiles;
    }

    @Override
    public boolean isDirectory() {
        return this.file.isDirectory();
    }

    @Override
    public long length() {
        return this.file.length();
    }

    @Override
    public boolean rename(String name) {
        // The new name is resolved against the current parent directory, so this only renames
        // within the same directory.
        return this.file.renameTo(new File(this.file.getAbsoluteFile().getParentFile().getAbsolutePath() + File.separator + name));
    }

    @Override
    public boolean isHidden() {
        return this.file.isHidden();
    }

    @Override
    public long lastModified() {
        return this.file.lastModified();
    }

    @Override
    public String getUri() {
        StringBuilder builder = new StringBuilder();
        builder.append("file://");
        builder.append(this.getPath());

        return builder.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        LocalFile2 javaLocalFile = (LocalFile2) o;

        // Two instances are equal when their wrapped File objects are equal, which java.io.File
        // decides by comparing their paths.
        if (file != null)
            return file.equals(javaLocalFile.file);

        return javaLocalFile.file == null;
    }
}
