/*
 * An entry of a Box item collection as SearchResult reads it; the same object as BoxEntry.
 */
package com.zenrodor.java.storage.services.box.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SearchEntry extends BoxEntry {
}
