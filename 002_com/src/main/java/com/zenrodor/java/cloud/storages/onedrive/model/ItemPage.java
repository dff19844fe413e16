/*
 * One page of a OneDrive children listing as 002's operator names it; same reply as
 * DriveItemCollection.
 */
package com.zenrodor.java.cloud.storages.onedrive.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ItemPage extends com.zenrodor.java.f.e.l.model.DriveItemCollection {
}
