/*
 * Maps one Bucket entry of a bucket listing. Name and CreationDate are required elements, and the
 * date is kept as raw text.
 */
package com.zenrodor.java.s3.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "Bucket")
public class Bucket {

    @Element(name = "Name")
    private String name;

    @Element(name = "CreationDate")
    private String creationDate;

    public String getName() {
        return name;
    }

    public String getCreationDate() {
        return creationDate;
    }
}
