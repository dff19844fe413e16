/*
 * An object of an S3 bucket listing as the S3 and Hotbox operators read it: key, last
 * modification and size (storage.s3.xml.ContentEntry is the XML binding).
 */
package com.zenrodor.java.storage.provider.amazons3.model;

public interface ObjectEntry {

    String getKey();

    String getLastModified();

    String getSize();
}
