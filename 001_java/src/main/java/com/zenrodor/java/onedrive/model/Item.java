/*
 * An entry of an ItemCollection: GraphSession reads the site lists of Graph with it.
 */
package com.zenrodor.java.onedrive.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Item extends com.zenrodor.java.api.implementation.onedrive.model.Site {
}
