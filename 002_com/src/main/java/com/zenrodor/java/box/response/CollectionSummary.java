/*
 * A sub folder entry of a SugarSync folder's contents, as 002's SugarSync operator reads it
 * (cloud.client.model.CollectionEntry is the XML binding).
 */
package com.zenrodor.java.box.response;

public interface CollectionSummary {

    String getRef();

    String getDisplayName();
}
