/*
 * A file entry of a SugarSync folder's contents, as 002's SugarSync operator reads it
 * (cloud.client.model.FileEntry is the XML binding).
 */
package com.zenrodor.java.box.response;

public interface FileSummary {

    String getRef();

    String getDisplayName();

    String getLastModified();

    long getSize();
}
