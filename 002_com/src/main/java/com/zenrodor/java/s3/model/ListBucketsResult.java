/*
 * Maps the ListAllMyBucketsResult document. It needs an Owner element and a Buckets wrapper
 * element whose children are parsed as Bucket entries.
 */
package com.zenrodor.java.s3.model;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "ListAllMyBucketsResult")
public class ListBucketsResult {

    @Element(name = "Owner")
    private Owner owner;

    @ElementList(name = "Buckets")
    private List<Bucket> buckets;

    public Owner getOwner() {
        return owner;
    }

    public List<Bucket> getBuckets() {
        return buckets;
    }
}
