/*
 * Maps a ListAllMyBucketsResult document to the account Owner and its list of buckets.
 */
package com.zenrodor.java.storage.s3.xml;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "ListAllMyBucketsResult")
public class ListBucketsResult {

    @Element(name = "Owner")
    private Owner owner;

    /**
     * The list is not inline, so Bucket elements are read from inside a wrapping Buckets element.
     * That element and Owner are both required.
     */
    @ElementList(name = "Buckets")
    private List<Bucket> buckets;

    /**
     * Gets owner.
     *
     * @return the value of owner
     */
    public Owner getOwner() {
        return owner;
    }

    /**
     * Gets buckets.
     *
     * @return the value of buckets
     */
    public List<Bucket> getBuckets() {
        return buckets;
    }

}
