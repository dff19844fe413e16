/*
 * One page of a Graph children listing; the same reply as DriveItemCollection.
 */
package com.zenrodor.java.storage.providers.onedrive.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ChildrenPage extends com.zenrodor.java.f.e.l.model.DriveItemCollection {
}
